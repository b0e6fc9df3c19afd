/*
 * Stand-in for ExoPlayer 2.0's ExtractorMediaSource (ExoPlayer 2.0 is not served by a registry here):
 * reads the URI through its DataSource.Factory and parses with the first extractor that its
 * ExtractorsFactory creates.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

import standin.TsScanner;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private DataSource dataSource;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, Object eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    @Override
    public TsScanner extractor() {
        // Takes the first extractor and sniffs nothing, unlike ExoPlayer, which tries each
        // extractor that the factory creates until one recognises the stream.
        return (TsScanner) extractorsFactory.createExtractors()[0];
    }

    @Override
    public boolean open() throws IOException {
        dataSource = dataSourceFactory.createDataSource();
        return dataSource.open(new DataSpec(uri)) >= 0;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
