/*
 * Stand-in for ExoPlayer 2.0's DefaultDataSourceFactory (ExoPlayer 2.0 is not served by a registry here):
 * its sources read file and http(s) URLs through standin.UrlSource.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.IOException;

import standin.UrlSource;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    /**
     * The user agent and listener are ignored here. ExoPlayer's factory sends the user agent with
     * http requests and reports transfers to the listener.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener<?> listener) {
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private UrlSource source;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                source = new UrlSource(dataSpec.uri);
                source.open();
                return source.length;
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return source.read(buffer, offset, readLength);
            }

            @Override
            public void close() throws IOException {
                if (source != null) {
                    source.close();
                }
            }
        };
    }
}
