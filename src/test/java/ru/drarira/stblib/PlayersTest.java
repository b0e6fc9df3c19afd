/*
 * Tests the IPlayer wrappers WExoPlayer and NativePlayer, which share one Decoder. listen records
 * each callback as an event string, and exo builds and prepares a WExoPlayer. serve publishes TS
 * bytes over loopback HTTP, and await polls the event list while Portal.pass moves both real time
 * and the main looper forward. playTwoSeconds checks the duration, a seek and completion on a 2 s
 * source. After each test the player and any HTTP server are released.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    private final List<String> events = new ArrayList<>();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Decoder decoder = new Decoder(Decoder.SenderType.NOSender, code -> { });
    private HttpServer http;
    private IPlayer player;

    @After
    public void stop() {
        // Every test goes through listen, so player is always set here.
        player.release();
        if (http != null) {
            http.stop(0);
        }
    }

    /** Each callback is noted, provided that it names the wrapper as the player. */
    private IPlayer listen(IPlayer p) {
        player = p;
        // A callback that passes some other object than the wrapper is noted as "other player",
        // and then the expected event is never found.
        p.setOnPreparedListener(mp -> events.add(mp == p ? "prepared" : "other player"));
        p.setOnCompletionListener(mp -> events.add(mp == p ? "completed" : "other player"));
        p.setOnSeekCompleteListener(mp -> events.add(mp == p ? "seeked" : "other player"));
        p.setOnErrorListener((mp, what, extra) -> events.add(mp == p ? "error " + what : "other player"));
        return p;
    }

    private IPlayer exo(String url) throws Exception {
        WExoPlayer p = new WExoPlayer(ctx);
        p.setDecoder(decoder);
        listen(p).setDataSource(ctx, Uri.parse(url));
        p.prepareAsync();
        return p;
    }

    private String serve(Map<String, byte[]> files) throws Exception {
        http = Ts.serve(files);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void await(String event) throws InterruptedException {
        // The event is awaited for up to 500 × 10 ms, which is 5 s.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            Portal.pass(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    /** Prepares, seeks to 1 s, and plays to the end of a 2 s source. */
    private void playTwoSeconds(IPlayer p) throws InterruptedException {
        await("prepared");
        assertEquals(2000, p.getDuration());
        p.start();
        // The seek starts from 1000 of 2000 ms, so 1000 ms are left, and the 1100 ms that pass
        // give 100 ms of slack for completion.
        p.seekTo(1000);
        await("seeked");
        assertTrue(p.getCurrentPosition() >= 1000);
        Portal.pass(1100);
        assertTrue(events.contains("completed"));
    }

    @Test
    public void exoPlaysHttpTs() throws Exception {
        playTwoSeconds(exo(serve(Map.of("a.ts", Ts.stream(2000))) + "a.ts"));
    }

    @Test
    public void exoPlaysEachSegmentOfAnHlsPlaylist() throws Exception {
        // one.ts carries PTS from 0 to 1000 ms and two.ts from 1100 to 2000 ms, so together they
        // must report 2000 ms like the single-file case.
        String url = serve(Map.of("list.m3u8", "#EXTM3U\n#EXTINF:1,\none.ts\n#EXTINF:1,\ntwo.ts\n#EXT-X-ENDLIST\n".getBytes(),
                "one.ts", Ts.stream(0, 1000), "two.ts", Ts.stream(1100, 2000)));
        playTwoSeconds(exo(url + "list.m3u8"));
    }

    @Test
    public void exoPlaysUdpThroughMyUdpDataSource() throws Exception {
        int port = Ts.freePort();
        exo("udp://127.0.0.1:" + port);
        for (int i = 0; i < 50 && !events.contains("prepared"); i++) {
            // Each round of stream(300) is 4 steps, which is 1504 bytes, sent as one datagram of
            // 1316 bytes and one of 188.
            Ts.send(port, Ts.stream(300)); // the source opens on the player's thread
            Portal.pass(50);
        }
        assertTrue(events.contains("prepared"));
        assertEquals(0, player.getDuration()); // a live stream has no duration
    }

    @Test
    public void exoPreparesEachNewSourceAndReportsItOnce() throws Exception {
        String url = serve(Map.of("a.ts", Ts.stream(2000))) + "a.ts";
        IPlayer p = exo(url);
        for (int i = 0; i < 3; i++) {
            await("prepared");
            events.clear();
            p.start();
            // Neither start nor pause may raise a second "prepared" or "completed" within 100 ms.
            p.pause();
            Portal.pass(100);
            assertEquals(List.of(), events);
            // Each round sets the same URL again, so each preparation after the first must report
            // "prepared" exactly once too.
            p.setDataSource(ctx, Uri.parse(url));
            p.prepareAsync();
        }
    }

    @Test
    public void exoPlaysAnHttpUrlWithNoPathAndRefusesAnotherScheme() throws Exception {
        playTwoSeconds(exo(serve(Map.of("", Ts.stream(2000))).replaceAll("/$", "")));
        assertThrows(IOException.class, () -> player.setDataSource(ctx, Uri.parse("ftp://127.0.0.1/a.ts")));
    }

    @Test
    public void exoReportsASourceThatCantBeRead() throws Exception {
        // With no files served, the request gets a 404.
        exo(serve(Map.of()) + "missing.ts");
        await("error 0");
    }

    @Test
    public void nativePlayerRunsOnMediaPlayer() throws Exception {
        // Robolectric's MediaPlayer then reports a 2000 ms duration for any source, after a 10 ms
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        Uri uri = Uri.parse("http://127.0.0.1/a.ts");
        // An http Uri is expected to come back from the decoder as the very same object.
        assertSame(uri, decoder.start(uri));
        IPlayer p = listen(new NativePlayer(decoder));
        p.setDataSource(ctx, uri);
        p.prepareAsync();
        playTwoSeconds(p);
        p.release();
        listen(new NativePlayer(null)).reset(); // a player without a decoder
    }
}
