/*
 * Stand-in for ExoPlayer 2.0's SimpleExoPlayer, a native media engine (ExoPlayer 2.0 is not served by a registry here):
 * the members that the project calls, on the shared standin.MediaEngine. No decoding, no
 * drawing. prepare reads the MediaSource on a thread of its own; READY once prepared, ENDED at the
 * duration. onPlayerStateChanged comes only when playWhenReady or the state changes; seekTo gives
 * onPositionDiscontinuity; a source that fails gives onPlayerError. Events come on the main looper.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import standin.MediaEngine;

public class SimpleExoPlayer extends MediaEngine {
    /** C.TIME_UNSET: the duration while it is not known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler events = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<ExoPlayer.EventListener> listeners = new CopyOnWriteArraySet<>();
    private boolean playWhenReady;
    private int state = ExoPlayer.STATE_IDLE;
    private boolean reportedPlayWhenReady;
    private int reportedState = ExoPlayer.STATE_IDLE;

    SimpleExoPlayer() {
    }

    public void addListener(ExoPlayer.EventListener listener) {
        listeners.add(listener);
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, mediaSource.extractor());
        state = ExoPlayer.STATE_BUFFERING;
        update();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        update();
    }

    public void seekTo(long positionMs) {
        seek(positionMs);
    }

    public long getDuration() {
        return durationMs < 0 ? TIME_UNSET : durationMs;
    }

    public long getCurrentPosition() {
        return position();
    }

    public void stop() {
        shutdown();
        state = ExoPlayer.STATE_IDLE;
        update();
    }

    public void release() {
        shutdown();
        listeners.clear();
    }

    @Override
    protected void prepared() {
        state = ExoPlayer.STATE_READY;
        update();
    }

    @Override
    protected void failed(IOException e, boolean unsupported) {
        ExoPlaybackException error = ExoPlaybackException.createForSource(e);
        for (ExoPlayer.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        state = ExoPlayer.STATE_IDLE;
        update();
    }

    @Override
    protected void completed() {
        state = ExoPlayer.STATE_ENDED;
        update();
    }

    @Override
    protected void seeked() {
        for (ExoPlayer.EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    /** Runs or holds the clock, then reports a change of playWhenReady or state. */
    private void update() {
        if (state == ExoPlayer.STATE_READY && playWhenReady) {
            play();
        } else {
            hold();
        }
        if (playWhenReady == reportedPlayWhenReady && state == reportedState) {
            return;
        }
        final boolean pwr = reportedPlayWhenReady = playWhenReady;
        final int st = reportedState = state;
        events.post(() -> {
            for (ExoPlayer.EventListener listener : listeners) {
                listener.onPlayerStateChanged(pwr, st);
            }
        });
    }
}
