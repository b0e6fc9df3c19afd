/*
 * Stand-in for ExoPlayer 2.0's LoadControl (ExoPlayer 2.0 is not served by a registry here):
 * only the type that the project names.
 */
package com.google.android.exoplayer2;

public interface LoadControl {
}
