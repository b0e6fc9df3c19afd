/*
 * Stand-in for ExoPlayer 2.0's Timeline (ExoPlayer 2.0 is not served by a registry here):
 * only the type that ExoPlayer.EventListener names.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {
}
