/*
 * Stand-in for ExoPlayer 2.0's DataSource (ExoPlayer 2.0 is not served by a registry here):
 * open, read (-1 at the end) and close, and the Factory.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /** Returns the length in bytes, or -1 (C.LENGTH_UNSET) when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
