/*
 * Stand-in for ExoPlayer 2.0's TrackSelector (ExoPlayer 2.0 is not served by a registry here):
 * only the type that the project names.
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector<T> {
}
