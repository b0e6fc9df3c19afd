/*
 * Stand-in for ijkplayer's IjkMediaPlayer, a native media engine that no registry serves here: the
 * members that the project calls, on the shared standin.MediaEngine. No decoding, no drawing.
 * A source that can't be read gives onError(1, -1004); one with no PES header with a PTS,
 * onError(1, -1010). A live source (an IMediaDataSource of unknown size) has duration 0.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

import standin.MediaEngine;
import standin.TsScanner;
import standin.UrlSource;
import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaPlayer extends MediaEngine implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private Source source;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnSeekCompleteListener onSeekComplete;

    /**
     * Options are dropped here, whereas ijkplayer passes each one to its native player, so format,
     * codec and player options have no effect.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        source = new UrlSource(uri);
    }

    public void setDataSource(final IMediaDataSource dataSource) {
        source = new Source() {
            private long position;

            @Override
            public boolean open() throws IOException {
                return dataSource.getSize() >= 0;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = dataSource.readAt(position, buffer, offset, length);
                position += Math.max(n, 0);
                return n;
            }

            @Override
            public void close() throws IOException {
                dataSource.close();
            }
        };
    }

    /**
     * The holder is ignored and nothing is drawn, unlike ijkplayer, which renders video onto it.
     */
    public void setDisplay(SurfaceHolder holder) {
    }

    public void prepareAsync() {
        prepare(source, new TsScanner());
    }

    public void start() {
        play();
    }

    public void pause() {
        hold();
    }

    /**
     * This only holds the clock, as pause does, so start resumes playback; ijkplayer's stop ends
     * playback and needs a new prepareAsync.
     */
    public void stop() {
        hold();
    }

    public void seekTo(long ms) {
        seek(ms);
    }

    public long getDuration() {
        return Math.max(durationMs, 0);
    }

    public long getCurrentPosition() {
        return position();
    }

    public void reset() {
        shutdown();
    }

    public void release() {
        shutdown();
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekComplete = listener;
    }

    @Override
    protected void prepared() {
        if (onPrepared != null) {
            onPrepared.onPrepared(this);
        }
    }

    @Override
    protected void failed(IOException e, boolean unsupported) {
        if (onError != null) {
            onError.onError(this, 1, unsupported ? -1010 : -1004);
        }
    }

    @Override
    protected void completed() {
        if (onCompletion != null) {
            onCompletion.onCompletion(this);
        }
    }

    @Override
    protected void seeked() {
        if (onSeekComplete != null) {
            onSeekComplete.onSeekComplete(this);
        }
    }
}
