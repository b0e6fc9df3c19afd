/*
 * Adapts an ExoPlayer SimpleExoPlayer to the IPlayer interface so callers can drive it like
 * MediaPlayer. setDataSource picks a MediaSource from the URI scheme and the last path segment.
 * prepareAsync hands that source to the player while it is paused, and start and pause toggle
 * playWhenReady. A single EventListener turns ExoPlayer state and discontinuity events into the
 * IPlayer completion, prepared, error and seek callbacks. The _prepared and _seeking flags map
 * ExoPlayer's repeated events onto one-shot, MediaPlayer-style ones.
 */
package ru.drarira.stblib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.TimestampAdjuster;
import com.google.android.exoplayer2.extractor.ts.DefaultStreamReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public class WExoPlayer implements IPlayer
{
    private SimpleExoPlayer _pl;
    private MediaSource _videoSource= null;
    private Context _ctx;

    private OnCompletionListener _onComplete= null;
    private OnErrorListener _onError= null;
    private OnPreparedListener _onPrepared= null;
    private OnSeekCompleteListener _onSeeked= null;

    /**
     * Set by seekTo and cleared by the next position discontinuity, so only discontinuities that
     * follow one of our seeks raise onSeekCompleted.
     */
    private boolean _seeking= false;
    private Decoder _decoder= null;

    /**
     * Only the first two prepareAsync calls for each data source do anything.
     */
    private int prepareCount= 0;
    /**
     * Cleared by prepareAsync and set on the first STATE_READY after it.
     */
    private boolean _prepared= false;

    // Extracts MPEG-TS streams only
    private ExtractorsFactory extractorsFactory =
            new ExtractorsFactory() {
                @Override
                public Extractor[] createExtractors() {
                    return new Extractor[]{new TsExtractor(
                            new TimestampAdjuster(0),
                            new DefaultStreamReaderFactory(1)
                            ,
                            false
                    )};
                }
            };

    public WExoPlayer(Context ctx)
    {
        _ctx= ctx;
        // A Handler made this way binds to the constructing thread's Looper, so the constructor
        // has to run on a thread that has one, such as the main thread.
        Handler mainHandler= new Handler();

        TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector= new DefaultTrackSelector(mainHandler);

        LoadControl loadControl = new DefaultLoadControl();

        _pl= ExoPlayerFactory.newSimpleInstance(ctx, trackSelector, loadControl);
        final WExoPlayer player= this;

        _pl.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.d("WEXO", "error event:"+error.getCause());
                // ExoPlayer errors are fitted into the MediaPlayer-style (what, extra) pair: the
                // error type becomes what and the renderer index becomes extra.
                if (_onError != null)
                    _onError.onError(player, error.type, error.rendererIndex);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d("WEXO", "plb event:"+playWhenReady + " "+ playbackState);
                // STATE_READY is reached again after every rebuffer, seek or pause, so onPrepared
                // fires only for the first one after prepareAsync.
                if (playbackState== ExoPlayer.STATE_ENDED) {
                    // There is no flag here, so onCompleted fires each time ExoPlayer reports
                    // STATE_ENDED.
                    if (_onComplete != null)
                        _onComplete.onCompleted(player);
                }
                else if (playbackState== ExoPlayer.STATE_READY && !_prepared) {
                    _prepared= true;
                    if (_onPrepared != null)
                        _onPrepared.onPrepared(player);
                }
            }

            @Override
            public void onPositionDiscontinuity() {
                if (_seeking) {
                    _seeking= false;
                    if (_onSeeked != null)
                        _onSeeked.onSeekCompleted(player);
                }
            }
        });
    }

    public void pause()
    {
        // Pausing only clears playWhenReady and keeps the buffered position. The player can report
        // STATE_READY again, and the _prepared flag keeps that from being passed on as a new
        // prepare.
        _pl.setPlayWhenReady(false);
    }

    public void start()
    {
        _pl.setPlayWhenReady(true);
    }

    public void stop()
    {
        _pl.stop();
    }

    public int getDuration()
    {
        // ExoPlayer gives a long in ms, or C.TIME_UNSET (negative) while it is unknown, which
        // gives 0. Past Integer.MAX_VALUE ms, about 24.8 days, the cast wraps.
        return (int)Math.max(_pl.getDuration(), 0);
    }

    public void seekTo(int ms)
    {
        _seeking= true;
        _pl.seekTo(ms);
    }

    public int getCurrentPosition()
    {
        // The long position is cast without the clamp that getDuration applies.
        return (int)_pl.getCurrentPosition();
    }

    public void reset()
    {
        // Behaves the same as stop. The media source is kept, so a later prepareAsync prepares the
        // last source again if prepareCount still allows it.
        _pl.stop();
    }

    public void release()
    {
        _pl.release();
    }

    public void setOnCompletionListener(OnCompletionListener listener)
    {
        _onComplete= listener;
    }
    public void setOnPreparedListener(OnPreparedListener listener)
    {
        _onPrepared= listener;
    }
    public void setOnErrorListener(OnErrorListener listener)
    {
        _onError= listener;
    }
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
    {
        _onSeeked= listener;
    }

    public void setDisplay(SurfaceHolder sh)
    {
        _pl.setVideoSurfaceHolder(sh);
    }

    public void setDataSource(Context ctx, Uri uri)
            throws IOException
    {
        Log.d("WEXO", "setDS");
        // A new factory is built on each call, with a user agent derived from "stbapp" and no
        // bandwidth listener.
        DefaultDataSourceFactory dataSourceFactory= new DefaultDataSourceFactory(ctx,
                Util.getUserAgent(ctx, "stbapp"), null);

        Log.d("WEXO", "scheme: "+ uri.getScheme());
        // The URI must carry a scheme. Any other scheme fails with an IOException.
        prepareCount= 0;
        if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            // A last segment of index.m3u8 contains ".m3u" and goes to HLS, while stream.ts goes
            // to the TS extractor. A URI with no path segments yields null and takes the extractor
            // branch.
            if (uri.getLastPathSegment() != null && uri.getLastPathSegment().contains(".m3u")) {
                _videoSource= new HlsMediaSource(uri, dataSourceFactory, new Handler(), null);
            } else
                _videoSource = new ExtractorMediaSource(uri, dataSourceFactory,
                        extractorsFactory,null,null);
        }     else if (uri.getScheme().equals("udp")) {
            Log.d("WEXO", "decoder"+_decoder.toString());

            // udp URIs are read through MyUdpDataSource's factory, built from the decoder and the
            // URI. They are then parsed by the same TS extractor as plain http streams.
            DataSource.Factory udsf= new MyUdpDataSource.MyFactory(_decoder, uri);

            _videoSource = new ExtractorMediaSource(uri, udsf,
                    extractorsFactory, null,null);
        } else
            throw new IOException("Unsupported scheme: " + uri.getScheme());
        Log.d("WEXO", "vid src:"+_videoSource.toString());
    }

    public void prepareAsync()
    {
        if (prepareCount>1)
            return;
        // The count rises even when no source is set, so calls made before setDataSource use up
        // the allowance.
        prepareCount++;
        if (_videoSource != null) {
            _prepared= false;
            // Preparation starts paused, and playback begins only once start() sets playWhenReady.
            _pl.setPlayWhenReady(false);
            _pl.prepare(_videoSource);
        }

    }

    /**
     * Only the udp branch of setDataSource reads the decoder, and that branch dereferences it, so
     * it has to be set before such a call.
     */
    public void setDecoder(Decoder d)
    {
        _decoder= d;
    }

    public PlayerType getType() {
        return PlayerType.Exo;
    }
}
