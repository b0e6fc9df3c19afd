package ru.drarira.stblib;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/** MPEG-TS data for the tests: packets with PES headers and PTS, sent over loopback. */
final class Ts {
    private Ts() {
    }

    /** A PES start every 100 ms of PTS, from 0 to ms, each followed by a continuation packet. */
    static byte[] stream(int ms) {
        return stream(0, ms);
    }

    static byte[] stream(int fromMs, int toMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int t = fromMs; t <= toMs; t += 100) {
            long pts = t * 90L;
            byte[] p = new byte[188];
            java.util.Arrays.fill(p, (byte) 0xff);
            byte[] head = {0x47, 0x41, 0x00, (byte) (0x10 | (t / 100 & 0x0f)), 0, 0, 1, (byte) 0xe0, 0, 0,
                    (byte) 0x80, (byte) 0x80, 5, (byte) (0x21 | (pts >> 29 & 0x0e)), (byte) (pts >> 22),
                    (byte) (pts >> 14 | 1), (byte) (pts >> 7), (byte) (pts << 1 | 1)};
            System.arraycopy(head, 0, p, 0, head.length);
            out.write(p, 0, p.length);
            java.util.Arrays.fill(p, (byte) 0xff);
            head[1] = 0x01; // a continuation packet: no payload unit start
            System.arraycopy(head, 0, p, 0, 4);
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /**
     * Scrambles as the inverse of Decoder.decrypt: the PES starts by turns with the even and the odd
     * key; the continuation packets stay clear.
     */
    static byte[] scramble(byte[] plain, byte[] even, byte[] odd) {
        byte[] ts = plain.clone();
        for (int at = 0, n = 0; at < ts.length; at += 188) {
            if ((ts[at + 1] & 0x40) == 0) {
                continue;
            }
            byte[] key = n % 2 == 0 ? even : odd;
            ts[at + 3] |= n++ % 2 == 0 ? 0x80 : 0xc0;
            byte v = 0;
            for (int c = 0; c < 184; c++) {
                byte p = ts[at + 4 + c];
                ts[at + 4 + c] = (byte) (p ^ key[c % key.length] ^ v);
                v ^= p;
            }
        }
        return ts;
    }

    /** Serves the files on http://127.0.0.1:port/name with their length; others get 404. */
    static HttpServer serve(Map<String, byte[]> files) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Sends the stream to 127.0.0.1:port, seven packets a datagram. */
    static void send(int port, byte[] ts) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < ts.length; i += 188 * 7) {
                int len = Math.min(188 * 7, ts.length - i);
                socket.send(new DatagramPacket(ts, i, len, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(1);
            }
        }
    }

    static int freePort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
