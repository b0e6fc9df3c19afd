/*
 * Stand-in for ExoPlayer 2.0's DefaultTrackSelector (ExoPlayer 2.0 is not served by a registry here):
 * only the constructor that the project calls.
 */
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector extends MappingTrackSelector {
    public DefaultTrackSelector(Handler eventHandler) {
    }
}
