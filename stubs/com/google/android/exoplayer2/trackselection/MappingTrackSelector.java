/*
 * Stand-in for ExoPlayer 2.0's MappingTrackSelector (ExoPlayer 2.0 is not served by a registry here):
 * only the types that the project names.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {
    public static final class MappedTrackInfo {
    }
}
