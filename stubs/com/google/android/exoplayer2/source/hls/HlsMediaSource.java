/*
 * Stand-in for ExoPlayer 2.0's HlsMediaSource (ExoPlayer 2.0 is not served by a registry here):
 * reads the playlist, then each segment that it lists, in turn, as MPEG-TS.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;

import standin.TsScanner;

public final class HlsMediaSource implements MediaSource {
    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private final ArrayDeque<Uri> segments = new ArrayDeque<>();
    private DataSource segment;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            Object eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TsScanner extractor() {
        return new TsScanner();
    }

    @Override
    public boolean open() throws IOException {
        segment = dataSourceFactory.createDataSource();
        segment.open(new DataSpec(manifestUri));
        ByteArrayOutputStream playlist = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = segment.read(buffer, 0, buffer.length)) >= 0; ) {
            playlist.write(buffer, 0, n);
        }
        close();
        // Every line that is not blank and does not start with # is taken as a segment, resolved
        // against the playlist URI, and the playlist is read only once. ExoPlayer instead parses
        // the playlist tags, follows master playlists to their variants, decrypts keyed segments
        // and reloads live playlists.
        for (String line : playlist.toString("UTF-8").split("\n")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                segments.add(Uri.parse(new URL(new URL(manifestUri.toString()), line).toString()));
            }
        }
        return true;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        while (true) {
            if (segment == null) {
                Uri next = segments.poll();
                if (next == null) {
                    return -1;
                }
                segment = dataSourceFactory.createDataSource();
                segment.open(new DataSpec(next));
            }
            int n = segment.read(buffer, offset, length);
            if (n >= 0) {
                return n;
            }
            close();
        }
    }

    @Override
    public void close() throws IOException {
        if (segment != null) {
            segment.close();
            segment = null;
        }
    }
}
