/*
 * Stand-in for ExoPlayer 2.0's ExoPlayerFactory (ExoPlayer 2.0 is not served by a registry here):
 * the factory method that the project calls.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector<?> trackSelector,
            LoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
