/*
 * Stand-in for ExoPlayer 2.0's TsExtractor (ExoPlayer 2.0 is not served by a registry here):
 * the constructor that the project calls; it notes the PTS as standin.TsScanner does.
 */
package com.google.android.exoplayer2.extractor.ts;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.TimestampAdjuster;

import standin.TsScanner;

public final class TsExtractor extends TsScanner implements Extractor {
    public TsExtractor(TimestampAdjuster timestampAdjuster, DefaultStreamReaderFactory streamReaderFactory,
            boolean mapByType) {
    }
}
