/*
 * Stand-in for ExoPlayer 2.0's ExoPlaybackException (ExoPlayer 2.0 is not served by a registry here):
 * the type, renderer index and source exception that the project reads.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {
    public static final int TYPE_SOURCE = 0;

    public final int type;
    public final int rendererIndex;

    private ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }

    static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause, -1);
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }
}
