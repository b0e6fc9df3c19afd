/*
 * Tests KeysRequester against a local key server over http and https, and how the Decoder uses the
 * keys it gets. request writes the key JSON to a temporary file, starts the server on it and runs
 * the requester on its own thread. Each answer is first given to the decoder, if there is one, and
 * then put on a queue that the tests poll with timeouts. The last tests send scrambled TS over
 * loopback UDP, either into a MyUdpDataSource or into an IJKPlayerW, and check the bytes that come
 * out or the player's events. After each test the requester and the server are stopped.
 */
package ru.drarira.stblib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.KeyServer;

@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private static final byte[] EVEN = {0x11, 0x22, 0x33, 0x44, 0x55};
    private static final byte[] ODD = {(byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5};
    /**
     * The assertions in assertKeys expect key value "2" to come back as keys[0] (EVEN) and value
     * "1" as keys[1] (ODD). They also expect one entry per udp medialist daddr, so the http entry
     * is left out.
     */
    private static final String KEYS = "{\"keys\": {"
            + "\"k1\": {\"values\": {\"1\": \"A1B2C3D4E5\", \"2\": \"1122334455\"}, \"size\": 5, \"update_period\": 1},"
            + "\"k2\": {\"values\": {\"1\": \"01\", \"2\": \"02\"}, \"size\": 1, \"update_period\": 3}},"
            + "\"medialist\": [{\"protocol\": \"udp\", \"daddr\": \"127.0.0.1\", \"key\": \"k1\"},"
            + "{\"protocol\": \"udp\", \"daddr\": \"239.1.1.2\", \"key\": \"k2\"},"
            + "{\"protocol\": \"http\", \"daddr\": \"239.1.1.3\", \"key\": \"k2\"}]}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String host = "127.0.0.1";
    private KeysRequester requester;
    /**
     * Answers arrive on the requester's thread, so a blocking queue hands them to the test thread.
     */
    private final LinkedBlockingQueue<HashMap<String, CipherKeys>> answers = new LinkedBlockingQueue<>();

    @After
    public void stop() {
        if (requester != null) {
            requester.stop();
        }
        // Every test here calls request, so server is set by the time this runs.
        server.stop(0);
    }

    /**
     * A KeysRequester against the key server stand-in, as MainActivity starts it, handing each answer
     * to the decoder, if any, and then to answers.
     */
    private void request(String scheme, String keys, Decoder decoder) throws Exception {
        File file = new File(tmp.getRoot(), "keys.json");
        // With keys null no file is written, and aJsonRpcErrorHandsOnNothing expects no answer at
        // all in that case.
        if (keys != null) {
            Files.writeString(file.toPath(), keys);
        }
        server = KeyServer.start(0, file.toPath(), scheme.equals("https"));
        // The port is read back from the server's address rather than fixed in the test.
        int port = server.getAddress().getPort();
        requester = new KeysRequester(new URL(scheme + "://" + host + ":" + port + "/"), "00:11:22:33:44:55",
                RuntimeEnvironment.getApplication());
        // The decoder gets the keys before the answer is queued, so once a poll returns, setKeys
        // has already run.
        requester.setOnKeysReady(answer -> {
            if (decoder != null) {
                decoder.setKeys(answer);
            }
            answers.add(answer);
        });
        new Thread(requester).start();
    }

    private void assertKeys(HashMap<String, CipherKeys> keys) {
        assertEquals(2, keys.size());
        CipherKeys k = keys.get("127.0.0.1");
        assertArrayEquals(EVEN, k.keys[0].key);
        assertArrayEquals(ODD, k.keys[1].key);
        assertEquals(5, k.keys[0].len);
        assertEquals(1, keys.get("239.1.1.2").keys[1].len);
    }

    @Test
    public void keysByDaddrOverHttpAgainAfterTheSmallestUpdatePeriod() throws Exception {
        request("http", KEYS, null);
        List<Long> times = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // A poll that times out returns null, and that fails assertKeys.
            assertKeys(answers.poll(5, TimeUnit.SECONDS));
            times.add(System.nanoTime() / 1000000);
        }
        for (int i = 1; i < 3; i++) {
            long gap = times.get(i) - times.get(i - 1);
            // k1's update_period of 1 is the smallest, so answers should come about 1000 ms apart.
            // The window from 900 to 2500 ms allows for timing slack.
            assertTrue("gap " + gap, gap >= 900 && gap < 2500);
        }
    }

    @Test
    public void keysOverHttpsTrustingTheShippedCertificate() throws Exception {
        request("https", KEYS, null);
        assertKeys(answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void noKeysOverHttpsFromAHostThatTheCertificateDoesNotName() throws Exception {
        host = "localhost";
        request("https", KEYS, null);
        // The server is the same but is reached by name, and no answer may arrive within 1 s.
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aJsonRpcErrorHandsOnNothing() throws Exception {
        request("http", null, null);
        assertNull(answers.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void theDecoderListenerDescramblesEvenAndOddPacketsAndLeavesClearOnes() throws Exception {
        Decoder decoder = new Decoder(Decoder.SenderType.NOSender, code -> { });
        request("http", KEYS, decoder);
        // Waiting for the answer ensures the decoder holds the keys before any packet is sent.
        answers.poll(5, TimeUnit.SECONDS);
        int port = Ts.freePort();
        MyUdpDataSource source = new MyUdpDataSource(decoder.getDataListener(), 1500);
        source.open(new DataSpec(Uri.parse("udp://127.0.0.1:" + port)));
        byte[] plain = Ts.stream(2000);
        byte[] scrambled = Ts.scramble(plain, EVEN, ODD);
        // stream(2000) is 21 steps of two 188-byte packets, so 7896 bytes, which go out as exactly
        // 6 datagrams of 1316 bytes.
        Ts.send(port, scrambled);
        byte[] read = new byte[plain.length];
        for (int at = 0; at < read.length; ) {
            // Each read returns at most 100 bytes and never crosses a datagram, so a 1316-byte
            // datagram takes 14 reads: 13 of 100 and one of 16.
            at += source.read(read, at, 100);
        }
        source.close();
        for (int at = 0; at < plain.length; at += 188) {
            read[at + 3] = plain[at + 3]; // descrambling leaves the scrambling bits as they were
        }
        assertArrayEquals(plain, read);
    }

    /** IJKPlayerW opens the channel, then the key server's answer reaches the decoder. */
    private List<String> playScrambled(boolean withKeys) throws Exception {
        Decoder decoder = new Decoder(Decoder.SenderType.NOSender, code -> { });
        IJKPlayerW player = new IJKPlayerW(decoder);
        List<String> events = new ArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setOnErrorListener((mp, what, extra) -> events.add("error " + extra));
        int port = Ts.freePort();
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse("udp://127.0.0.1:" + port));
        request("http", KEYS, withKeys ? decoder : null);
        // The answer is awaited even without keys, so both cases reach prepareAsync at the same
        // point.
        answers.poll(5, TimeUnit.SECONDS);
        player.prepareAsync();
        // 50000 ms gives 501 steps and 188376 bytes, which is 144 datagrams sent 1 ms apart.
        Ts.send(port, Ts.scramble(Ts.stream(50000), EVEN, ODD));
        // The loop waits up to 300 × 10 ms = 3 s and stops at the first event, so the list
        // normally holds exactly one.
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            Portal.pass(10);
        }
        player.release();
        return events;
    }

    @Test
    public void aScrambledChannelPlaysWithTheServersKeys() throws Exception {
        assertEquals(List.of("prepared"), playScrambled(true));
    }

    @Test
    public void aScrambledChannelWithoutKeysGivesAnError() throws Exception {
        assertEquals(List.of("error -1010"), playScrambled(false));
    }
}
