/*
 * Stand-in for ExoPlayer 2.0's MediaSource (ExoPlayer 2.0 is not served by a registry here):
 * the type that the project names; the stand-in player reads it as a standin.MediaEngine.Source
 * and parses it with its extractor.
 */
package com.google.android.exoplayer2.source;

import standin.MediaEngine;
import standin.TsScanner;

public interface MediaSource extends MediaEngine.Source {
    TsScanner extractor();
}
