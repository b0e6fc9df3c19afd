/*
 * Stand-in for ExoPlayer 2.0's TransferListener (ExoPlayer 2.0 is not served by a registry here):
 * the three calls that a data source makes.
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
