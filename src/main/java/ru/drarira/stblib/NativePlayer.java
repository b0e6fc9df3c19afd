/*
 * Adapts Android's MediaPlayer to the IPlayer interface and can place a Decoder in front of the
 * data source. The constructor hooks the four MediaPlayer callbacks once. Each hook reads the
 * matching IPlayer listener field at the moment the event fires, so listeners can be swapped at
 * any time, and passes this wrapper rather than the MediaPlayer. When a Decoder is present,
 * setDataSource routes the URI through it, and stop, reset and two of the listener setters call
 * its stopSender.
 */
package ru.drarira.stblib;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class NativePlayer implements IPlayer
{
    /**
     * Created together with the wrapper and never replaced, so after release() this instance has
     * no usable MediaPlayer.
     */
    private MediaPlayer _mp=  new MediaPlayer();

    private OnCompletionListener _onComplete= null;
    private OnErrorListener _onError= null;
    private OnPreparedListener _onPrepared= null;
    private OnSeekCompleteListener _onSeeked= null;

    /**
     * May be null, in which case the calls here go to MediaPlayer alone.
     */
    private Decoder _decoder;

    public NativePlayer(Decoder decoder)
    {
        _decoder= decoder;
        // Captured so the anonymous callbacks hand the wrapper, not the MediaPlayer, to the
        // IPlayer listeners.
        final NativePlayer player= this;
        _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (_onComplete != null)
                    _onComplete.onCompleted(player);
            }
        });

        _mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false with no listener tells MediaPlayer the error was not handled,
                // and Android then calls the completion callback.
                return (_onError != null) ?
                        _onError.onError(player, what, extra) :
                        false;
            }
        });

        _mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (_onPrepared != null)
                    _onPrepared.onPrepared(player);
            }
        });

        _mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                if (_onSeeked != null)
                    _onSeeked.onSeekCompleted(player);
            }
        });
    }

    public void pause()
    {
        _mp.pause();
    }

    public void start()
    {
        _mp.start();
    }

    public void stop()
    {
        // The decoder's sender is stopped before the MediaPlayer, here and in reset alike.
        if (_decoder != null)
            _decoder.stopSender();
        _mp.stop();
    }

    public int getDuration()
    {
        return _mp.getDuration();
    }

    public void seekTo(int ms)
    {
        _mp.seekTo(ms);
    }

    public int getCurrentPosition()
    {
        return _mp.getCurrentPosition();
    }

    public void reset()
    {
        if (_decoder != null)
            _decoder.stopSender();
        _mp.reset();
    }

    public void release()
    {
        _mp.release();
    }

    public void setOnCompletionListener(OnCompletionListener listener)
    {
        _onComplete= listener;
        if (_decoder != null)
            _decoder.stopSender();
    }
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        _onPrepared= listener;
    }
    public void setOnErrorListener(OnErrorListener listener)
    {
        _onError= listener;
        if (_decoder != null)
            _decoder.stopSender();
    }
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        _onSeeked= listener;
    }

    public void setDisplay(SurfaceHolder sh)
    {
        _mp.setDisplay(sh);
    }

    public void setDataSource(Context ctx, Uri uri)
        throws IOException
    {
        if (_decoder != null) {
            // MediaPlayer opens the URI that the decoder returns, not the one the caller passed
            // in.
            uri= _decoder.start(uri);
            Log.d("NATPL", "setDataSource: mangled to: |" + uri.toString() + "|");
        }
        _mp.setDataSource(ctx, uri);
    }

    public void prepareAsync()
    {
        _mp.prepareAsync();
    }

    public PlayerType getType() {
        return PlayerType.Native;
    }
}
