/*
 * Stand-in, not a library: the MPEG-TS reading that the ijkplayer and ExoPlayer stand-ins share.
 * It notes the first and last PTS of the PES headers in the packets that it is fed; no decoding.
 */
package standin;

public class TsScanner {
    public long firstPts = -1;
    public long lastPts = -1;
    public int packets;
    private final byte[] packet = new byte[188];
    private int filled;

    /** Takes the next bytes of the stream, in pieces of any size. */
    public void feed(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (filled == 0 && data[i] != 0x47) {
                continue; // not a sync byte: look for the next packet start
            }
            packet[filled++] = data[i];
            if (filled == packet.length) {
                filled = 0;
                packets++;
                notePts();
            }
        }
    }

    private void notePts() {
        int p = 4;
        if ((packet[3] & 0x20) != 0) {
            p += 1 + (packet[4] & 0xff); // adaptation field
        }
        // a payload that starts a PES packet (00 00 01) whose header holds a PTS
        if ((packet[1] & 0x40) == 0 || (packet[3] & 0x10) == 0 || p + 14 > packet.length
                || packet[p] != 0 || packet[p + 1] != 0 || packet[p + 2] != 1 || (packet[p + 7] & 0x80) == 0) {
            return;
        }
        long pts = ((long) (packet[p + 9] & 0x0e) << 29) | ((packet[p + 10] & 0xff) << 22)
                | ((packet[p + 11] & 0xfe) << 14) | ((packet[p + 12] & 0xff) << 7) | ((packet[p + 13] & 0xfe) >> 1);
        if (firstPts < 0) {
            firstPts = pts;
        }
        lastPts = pts;
    }
}
