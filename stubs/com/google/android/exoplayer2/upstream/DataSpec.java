/*
 * Stand-in for ExoPlayer 2.0's DataSpec (ExoPlayer 2.0 is not served by a registry here):
 * the constructor and the uri that the project uses.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
