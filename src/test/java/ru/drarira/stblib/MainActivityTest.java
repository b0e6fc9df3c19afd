/*
 * Runs MainActivity under Robolectric through Portal, which builds the activity and creates its
 * surface. The tests call the page's stb JavaScript interface and check its return values and the
 * javascript:stb_onEvent URLs that the WebView loads. Media comes from TS files in a temporary
 * folder or from TS sent to a free loopback UDP port. After each test, any player the activity
 * still holds is released.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CANPLAY = "javascript:stb_onEvent('canplay')";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Portal page;

    @Before
    public void start() {
        page = Portal.open();
    }

    @After
    public void releasePlayer() {
        if (page.activity.player != null) {
            page.activity.player.release();
        }
    }

    private String tsFile(int ms) throws Exception {
        // newFile fails if the file already exists, so each test may call tsFile only once.
        File f = tmp.newFile("a.ts");
        Files.write(f.toPath(), Ts.stream(ms));
        return "file://" + f.getPath();
    }

    @Test
    public void surfaceCreatedOpensThePortalWithTheStbObject() throws Exception {
        // The first URL loaded is the portal page, and its query carries the screen size and the
        // URL-encoded Build fields.
        String url = page.loaded().get(0);
        assertEquals("http://stb-portal.example/?screen=1280x720&manufacturer="
                + URLEncoder.encode(Build.MANUFACTURER, "utf-8") + "&brand=" + URLEncoder.encode(Build.BRAND, "utf-8")
                + "&product=" + URLEncoder.encode(Build.PRODUCT, "utf-8")
                + "&model=" + URLEncoder.encode(Build.MODEL, "utf-8"), url);
        assertTrue(page.webView.getSettings().getUserAgentString().startsWith("DRARIRA - ARES_Android_TV_v001"));
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.stb);
    }

    @Test
    public void playOfAFileGivesItsLengthSeeksAndEnds() throws Exception {
        page.stb.play(tsFile(3000));
        assertTrue(page.await("canplay").contains(CANPLAY));
        // A 3000 ms stream has PTS from 0 to 3000 ms, so its length is reported as 3.
        assertEquals(3, page.stb.GetMediaLen());
        page.stb.setPosition(1);
        assertTrue(page.await("seeked").contains("javascript:stb_onEvent('seeked')"));
        assertTrue(page.stb.getPosition() >= 1);
        // After a seek to 1 s of a 3 s stream, 2 s of playing are left, and the extra 100 ms is
        // slack before 'ended' must appear.
        Portal.pass(2100);
        assertTrue(page.loaded().contains("javascript:stb_onEvent('ended')"));
    }

    @Test
    public void pauseHoldsTheClockAndStopEndsPlaying() throws Exception {
        page.stb.play(tsFile(3000));
        page.await("canplay");
        page.stb.pause();
        Portal.pass(1100);
        // While paused, 1.1 s passes without the position leaving 0. After continuePlay, the same
        // span brings it to 1.
        assertEquals(0, page.stb.getPosition());
        page.stb.continuePlay();
        Portal.pass(1100);
        assertEquals(1, page.stb.getPosition());
        page.stb.stop();
        assertFalse(page.stb.IsPlaying());
    }

    @Test
    public void playOfALiveUdpStreamGivesCanplayButNoSeek() throws Exception {
        int port = Ts.freePort();
        page.stb.play("udp://127.0.0.1:" + port, "video/mp2v");
        // IsPlaying is already true before any datagram arrives.
        assertTrue(page.stb.IsPlaying());
        Ts.send(port, Ts.stream(1000));
        assertTrue(page.await("canplay").contains(CANPLAY));
        // A live source has no length, and a seek on it must not produce 'seeked' within 100 ms.
        assertEquals(0, page.stb.GetMediaLen());
        page.stb.setPosition(5);
        Portal.pass(100);
        assertFalse(page.loaded().contains("javascript:stb_onEvent('seeked')"));
    }

    @Test
    public void playOfAMissingFileGivesError() throws Exception {
        page.stb.play("file://" + tmp.getRoot() + "/missing.ts");
        assertTrue(page.await("error").contains("javascript:stb_onEvent('error')"));
    }

    @Test
    public void onPauseReleasesThePlayerAndItsSocket() throws Exception {
        int port = Ts.freePort();
        page.stb.play("udp://127.0.0.1:" + port);
        Ts.send(port, Ts.stream(500));
        page.await("canplay");
        // This drives the activity's onPause, which must drop its player.
        page.controller.pause();
        assertNull(page.activity.player);
        assertFalse(page.stb.IsPlaying());
        page.stb.pause(); // with no player, as before any play, the calls do nothing
        page.stb.setPosition(1);
        assertEquals(0, page.stb.getPosition() + page.stb.GetMediaLen());
        page.stb.stop();
        boolean free = false; // once the reading thread has let go of the closed socket
        // The port counts as free once a new socket can bind to it. The test tries up to 100
        // times, 10 ms apart, which is about 1 s, because BindException means the closed source
        // still holds the port.
        for (int i = 0; i < 100 && !free; i++) {
            try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
                free = true;
            } catch (BindException e) {
                Thread.sleep(10);
            }
        }
        assertTrue(free);
    }

    @Test
    public void volumeAndMuteGoToTheMusicStream() {
        page.stb.setVolume(40);
        assertEquals(40, page.stb.getVolume());
        page.stb.setMute(true);
        assertTrue(page.stb.getMute());
        page.stb.setMute(false);
        assertFalse(page.stb.getMute());
    }

    @Test
    public void deviceInfo() {
        assertEquals("MAG250", page.stb.RDir("model"));
        // An unknown key gives an empty string, not null.
        assertEquals("", page.stb.RDir("unknown"));
        assertEquals(page.stb.getMacAddress(), page.stb.RDir("MACAddress"));
        // The trailing ? in the pattern also accepts an empty string. So either six upper-case hex
        // pairs joined by colons, such as 00:1A:2B:3C:4D:5E, or "" passes.
        assertTrue(page.stb.getMacAddress().matches("([0-9A-F]{2}(:[0-9A-F]{2}){5})?"));
        assertFalse(page.stb.isMulticastAvailable());
        assertTrue(page.stb.Version().contains("STB API version: 1"));
    }

    @Test
    public void windowAlphaAndAspectAreKept() {
        // The values are only expected to read back as they were set.
        page.stb.SetWinAlphaLevel(70);
        page.stb.SetAspect(2);
        assertEquals(70, page.stb.GetWinAlphaLevel());
        assertEquals(2, page.stb.GetAspect());
    }
}
