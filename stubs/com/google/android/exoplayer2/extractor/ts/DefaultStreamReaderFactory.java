/*
 * Stand-in for ExoPlayer 2.0's DefaultStreamReaderFactory (ExoPlayer 2.0 is not served by a registry here):
 * only the constructor that the project calls.
 */
package com.google.android.exoplayer2.extractor.ts;

public final class DefaultStreamReaderFactory {
    public DefaultStreamReaderFactory(int flags) {
    }
}
