/*
 * Stand-in for ExoPlayer 2.0's Extractor (ExoPlayer 2.0 is not served by a registry here):
 * only the type that the project names; standin.TsScanner does the parsing.
 */
package com.google.android.exoplayer2.extractor;

public interface Extractor {
}
