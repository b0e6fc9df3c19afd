/*
 * Adapts IjkMediaPlayer to IPlayer, forwarding each call and rewrapping its callbacks so listeners
 * receive this wrapper. A udp URI is not handed to the engine directly. It is opened through
 * MyUdpDataSource, wired to the Decoder's listener when a Decoder is given, and exposed as an
 * IMediaDataSource, so the Decoder's listener sees each read before the engine does. Other URIs go
 * to the engine as they are. Engine options are set at construction and again before every data
 * source.
 */
package ru.drarira.stblib;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IJKPlayerW implements IPlayer {
    /**
     * Presents a live UDP stream to ijk as a data source read in sequence; without a Decoder its
     * source gets a null listener, so no Decoder listener is attached.
     */
    static class UdpDataSource implements IMediaDataSource {
        Uri _uri;
        MyUdpDataSource _ds;
        public UdpDataSource(Decoder decoder, Uri uri) {
            _uri = uri;
            if (decoder != null) {
               _ds = new MyUdpDataSource(decoder.getDataListener(), 1500);
            } else {
                _ds = new MyUdpDataSource(null, 1500);
            }
        }

        public void open() throws MyUdpDataSource.UdpDataSourceException {
            _ds.open(new DataSpec(_uri));
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // position is ignored: each call returns the next available bytes from the source, so
            // the stream cannot be seeked.
            return _ds.read(buffer, offset, size);
        }

        @Override
        public long getSize() throws IOException {
            // Returns -1 in place of a size, since a live stream has no fixed length.
            return -1;
        }

        @Override
        public void close() throws IOException {
            _ds.close();
        }
    }
    IjkMediaPlayer _mp = null;
    Decoder _decoder;
    public IJKPlayerW(Decoder decoder) {
        _mp = new IjkMediaPlayer();
        _decoder = decoder;
        // mediacodec 1 requests hardware decoding; analyzeduration is in microseconds, so 2000000
        // limits stream probing to 2 seconds.
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "auto_convert", 1);
    }
    @Override
    public void pause() {
        _mp.pause();
    }

    @Override
    public void start() {
        _mp.start();
    }

    @Override
    public void stop() {
        _mp.stop();
    }

    @Override
    public int getDuration() {
        // Narrows the long millisecond duration to int, so anything over 2147483647 ms (about 24.8
        // days) wraps.
        return (int)_mp.getDuration();
    }

    @Override
    public void seekTo(int ms) {
         _mp.seekTo(ms);
    }

    @Override
    public int getCurrentPosition() {
        return (int)_mp.getCurrentPosition();
    }

    @Override
    public void reset() {
        _mp.reset();
    }

    @Override
    public void release() {
        _mp.release();
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        // Captures the wrapper so callbacks report the IPlayer rather than ijk's own player
        // object; the other listener setters do the same.
        final IJKPlayerW w = this;
        _mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                listener.onCompleted(w);
            }
        });
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        final IJKPlayerW w = this;
        _mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                listener.onPrepared(w);
            }
        });
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        final IJKPlayerW w = this;
        _mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                // The listener's boolean is returned to ijk unchanged.
                return listener.onError(w, what, extra);
            }
        });
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        final IJKPlayerW w = this;
        _mp.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                listener.onSeekCompleted(w);
            }
        });
    }

    @Override
    public void setDisplay(SurfaceHolder surface) {
        _mp.setDisplay(surface);
    }

    @Override
    public void setDataSource(Context ctx, Uri uri) throws IOException {
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000);
        _mp.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "auto_convert", 1);
        if (uri.getScheme().equals("udp")) {
            UdpDataSource ds = new UdpDataSource(_decoder, uri);
            // Opened before setDataSource, so an open failure is thrown from this method rather
            // than later from the engine.
            ds.open();
            _mp.setDataSource(ds);
        } else {
            _mp.setDataSource(ctx, uri);
        }
    }

    @Override
    public void prepareAsync() {
        _mp.prepareAsync();
    }

    @Override
    public PlayerType getType() {
        return PlayerType.IJK;
    }
}
