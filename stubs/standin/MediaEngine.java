/*
 * Stand-in, not a library: the play engine that the ijkplayer and ExoPlayer stand-ins share, as no
 * registry serves either native media engine here. It decodes and draws nothing. prepare reads an
 * MPEG-TS source on a thread of its own and notes the first and last PTS of its PES headers: a
 * source with an end is read to it and prepared with duration = last PTS - first PTS; a live source
 * is prepared at its first PTS with no duration. play runs a clock (SystemClock.uptimeMillis) from
 * the current position and completes at the duration. Each event is posted to the main looper.
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

public abstract class MediaEngine {
    /** What the engine reads. */
    public interface Source {
        /** Opens the source; true when it has an end, false for a live stream. */
        boolean open() throws IOException;

        /** Reads up to length bytes; -1 at the end. */
        int read(byte[] buffer, int offset, int length) throws IOException;

        void close() throws IOException;
    }

    /** A live source with no PTS in this many TS packets is given up. */
    private static final int LIVE_PACKET_LIMIT = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Reader reader;
    /** The duration in ms, -1 while it is not known. */
    protected long durationMs = -1;
    private long positionMs;
    private long startedAt = -1;

    protected abstract void prepared();

    /** unsupported: the source held no PES header with a PTS. */
    protected abstract void failed(IOException e, boolean unsupported);

    protected abstract void completed();

    protected abstract void seeked();

    protected void prepare(Source source, TsScanner scanner) {
        shutdown();
        durationMs = -1;
        positionMs = 0;
        reader = new Reader(source, scanner);
        reader.start();
    }

    protected long position() {
        long p = startedAt < 0 ? positionMs : positionMs + SystemClock.uptimeMillis() - startedAt;
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    protected void play() {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
            if (durationMs > 0) {
                handler.postDelayed(end, Math.max(0, durationMs - positionMs));
            }
        }
    }

    protected void hold() {
        positionMs = position();
        startedAt = -1;
        handler.removeCallbacks(end);
    }

    protected void seek(long ms) {
        boolean playing = startedAt >= 0;
        hold();
        positionMs = ms;
        if (playing) {
            play();
        }
        handler.post(this::seeked);
    }

    /** Stops the clock and the reading, and closes the source. */
    protected void shutdown() {
        hold();
        handler.removeCallbacksAndMessages(null);
        Reader r = reader;
        reader = null;
        if (r != null) {
            r.stopped = true;
            try {
                r.source.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final Runnable end = () -> {
        hold();
        positionMs = durationMs;
        completed();
    };

    private class Reader extends Thread {
        final Source source;
        final TsScanner scanner;
        volatile boolean stopped;

        Reader(Source source, TsScanner scanner) {
            super("media-engine");
            this.source = source;
            this.scanner = scanner;
        }

        private void post(Runnable r) {
            handler.post(() -> {
                if (!stopped) {
                    r.run();
                }
            });
        }

        @Override
        public void run() {
            try {
                boolean live = !source.open();
                byte[] buffer = new byte[188 * 7];
                boolean ready = false;
                int n;
                while (!stopped && (n = source.read(buffer, 0, buffer.length)) >= 0) {
                    scanner.feed(buffer, 0, n);
                    if (live && !ready && scanner.firstPts >= 0) {
                        ready = true;
                        post(MediaEngine.this::prepared);
                    } else if (live && !ready && scanner.packets >= LIVE_PACKET_LIMIT) {
                        break;
                    }
                }
                if (stopped || ready) {
                    return;
                }
                if (scanner.firstPts < 0) {
                    post(() -> failed(new IOException("no PES header with a PTS"), true));
                    return;
                }
                long duration = (scanner.lastPts - scanner.firstPts) / 90;
                post(() -> {
                    durationMs = duration;
                    prepared();
                });
            } catch (IOException e) {
                post(() -> failed(e, false));
            }
        }
    }
}
