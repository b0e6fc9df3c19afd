/*
 * Stand-in for ExoPlayer 2.0's ExtractorsFactory (ExoPlayer 2.0 is not served by a registry here):
 * the method that the project implements.
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
    Extractor[] createExtractors();
}
