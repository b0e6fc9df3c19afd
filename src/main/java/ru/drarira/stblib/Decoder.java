/*
 * Descrambles MPEG-TS data with XOR keys chosen by source host and relays it to a local player in
 * a way set by SenderType. In TCP mode a loopback HTTP server takes a request naming a multicast
 * host and port. A Receiver thread queues that group's datagrams into a shared bounded buffer, and
 * the serving thread drains, descrambles and writes them to the client. In UDP mode a sender
 * thread reads the source through MyUdpDataSource, whose listener descrambles each read, and
 * re-sends the data to a local multicast group. The key map and current keys are shared across
 * threads under the Decoder's lock, and setKeys re-applies keys for the current host.
 */
package ru.drarira.stblib;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class Decoder {
    /**
     * Digit table for bytesToHex, indexed by a 4-bit value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Fair bounded queue filled by the Receiver thread and drained by transferData; once 4096
     * packets are waiting, further offers fail and those datagrams are lost.
     */
    private ArrayBlockingQueue<Packet> _buffer = new ArrayBlockingQueue<Packet>(1024*4, true);
    /**
     * Starts as two zero-length keys, so decrypt changes nothing until keys for the current host
     * are installed.
     */
    private CipherKeys _current_keys = new CipherKeys();
    /**
     * Maps a host string, as written in the source URI or HTTP request, to its key pair; setKeys
     * replaces it as a whole.
     */
    private HashMap<String, CipherKeys> _keys_map = new HashMap<String, CipherKeys>();
    private Sender _sender;
    /**
     * Host of the stream now being relayed or read, kept so setKeys can re-select keys when the
     * map changes.
     */
    private String _cur_ip = "";
    private Thread _sender_thread;
    private SenderType _sender_type;
    /**
     * transferData raises this at the start of each loop pass and lowers it at the end of the pass
     * or on a write failure.
     */
    private boolean _is_trans = false;
    private final static String TAG = "DEC";
    private CryptDataListener _cryptListener = new CryptDataListener();

    private OnError _on_error;

    public Decoder(SenderType sender_type, OnError on_error) {
        _sender_type = sender_type;
        _on_error = on_error;
    }

    /**
     * Counter kept in 0..9 that rotates the local multicast port across UDP starts.
     */
    private int _udp_sender_port = 0;

    private Uri startTcpSender(Uri uri) {
        Uri ret = uri;
        stopSender();
        if (uri.getScheme().equals("udp")) {
            if (_sender == null) {
                _sender = new TcpSender();
                _sender_thread = new Thread(_sender);
                _sender_thread.start();
            }
            ret = Uri.parse("http://127.0.0.1:12340/" + uri.getHost() + ":" + uri.getPort());
        }
        return ret;
    }

    /**
     * Stops the previous sender and starts a fresh UdpSender, returning the multicast URL it
     * re-sends to. The counter advances before use, so the first call uses 12345, the ninth 12353
     * and the tenth wraps to 12344. Non-udp URIs come back unchanged, though the old sender has
     * still been stopped.
     */
    private Uri startUdpSender(Uri uri) {
        Uri ret = uri;
        stopSender();
        Log.d(TAG, "startUdpSender: 1");
        if (uri.getScheme().equals("udp")) {
            Log.d(TAG, "startUdpSender: udp");
            _udp_sender_port++;
            _udp_sender_port %= 10;
            int port = 12344 + _udp_sender_port;
            _sender = new UdpSender(port, uri);
            _sender_thread = new Thread(_sender);
            _sender_thread.start();
            ret = Uri.parse("udp://236.1.1.1:" + port);
            Log.d(TAG, "startUdpSender: new uri = " + ret.toString());
        }
        return ret;
    }

    /**
     * Returns the URI the player should open; NOSender and any other value return it as given.
     */
    public Uri start(Uri uri) {
        Uri ret = uri;
        switch (_sender_type) {
            case TCPSender: {
                ret = startTcpSender(ret);
                break;
            }
            case UDPSender:
                ret = startUdpSender(uri);
                break;
            case NOSender:
            default:
                break;
        }
        return ret;
    }

    /**
     * UDP mode tears down its sender on each restart, while the TCP server is left running to
     * serve the next request.
     */
    public void stopSender() {
        if (_sender_type == SenderType.UDPSender) {
            shutdownSender();
        }
    }

    /**
     * Signals the sender to stop, waits for its thread, then drops both references so the next
     * start builds a new one. In TCP mode the wait lasts until any client transfer in progress
     * ends. Nothing happens in NOSender mode.
     */
    public void shutdownSender() {
        if (!_sender_type.equals(SenderType.NOSender)) {
            if (_sender_thread != null)
                stop();
            _sender = null;
            _sender_thread = null;
        }
    }

    public SenderType getSenderType() {
        return _sender_type;
    }

    /**
     * UdpSender's source and IJKPlayerW's udp source both use this one instance, so both
     * descramble with the shared current keys.
     */
    public CryptDataListener getDataListener() {return _cryptListener;}

    public enum SenderType {
        NOSender, TCPSender, UDPSender
    }

    public interface OnError {
        void onError(int code);
    }

    /**
     * One datagram: _data holds up to 2048 bytes and _len the count actually received;
     * DatagramPacket truncates anything longer to 2048.
     */
    static class Packet {
        public int _len = 0;
        public byte[] _data = new byte[2048];
    }

    public boolean isTransmitting() {
        return _is_trans;
    }

    /************DECODER******************************************************/
    private void setCurrentKeys(String ip) {
        // A null ip, or a host with no entry in the map, installs empty keys, which turns decrypt
        // into a pass-through.
        CipherKeys keys = null;
        if (ip != null) {
            synchronized (this) {
                keys = _keys_map.get(ip);
            }
        }
        synchronized (this) {
            if (keys != null) {
                _current_keys = keys;
                Log.d(TAG, "keys are set for ip " + (ip != null ? ip: "null") + " k1 = " + _current_keys.keys[0].len);
            } else {
                _current_keys = new CipherKeys();
            }
        }
    }

    /**
     * Writes two uppercase hex digits for each of the first len bytes, e.g. {0x0A, 0xFF} with len
     * 2 gives "0AFF"; len must not exceed bytes.length.
     */
    public static String bytesToHex(byte[] bytes, int len) {
        char[] hexChars = new char[len * 2];
        for (int j = 0; j < len; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private void decrypt(Packet p) {
        decrypt(p._data, p._len);
    }

    // Descrambles the payload of each 188-byte TS packet whose scrambling bit is set,
    // picking the even or odd key from bit 6 of the fourth header byte.
    private void decrypt(byte[] data, int len) {
        if (len > 0) {
            // Handles whole 188-byte packets only; a trailing fragment shorter than 188 bytes is
            // left as is, and the sync byte is not checked.
            for (int tsi = 0; len - tsi >= 188; tsi += 188) {
                if ((data[tsi + 3] & 0x80) != 0) {
                    int ki = (data[tsi + 3] & 0x40) >>> 6;
                    CipherKeys.CipherKey key = _current_keys.keys[ki];
                    // A zero-length key means none is known for this parity, so the payload passes
                    // through unchanged.
                    if (key.len > 0) {
                        // Chained XOR over the 184 payload bytes after the 4-byte header: v
                        // carries the previous input byte XOR its key byte. With key {0x01} and
                        // input 0x10, 0x20, the output is 0x11, then 0x20^0x01^0x11 = 0x30, and v
                        // ends as 0x21.
                        byte v = 0;
                        for (int cnt = 0; cnt < 184; ++cnt) {
                            int kch = cnt % key.len;
                            int i = tsi + cnt + 4;
                            data[i] = (byte) (data[i] ^ key.key[kch] ^ v);
                            v = (byte) (data[i] ^ v);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins a multicast group and offers each received datagram to _buffer until stopped or until
     * a receive throws.
     */
    class Receiver implements Runnable {
        private boolean _run = true;
        private int _port;
        private InetAddress _group;

        public Receiver(InetAddress group, int port) {
            _group = group;
            _port = port;
        }

        /**
         * This takes effect after the next datagram or after the 5-second receive timeout, because
         * the flag is checked only after a receive.
         */
        public void stop() {
            synchronized (this) {
                Log.d(TAG, "Recv stop");
                _run = false;
            }
        }

        @Override
        public void run() {
            try {
                MulticastSocket s = new MulticastSocket(_port);
                s.setReceiveBufferSize(1024 * 1024);
                Log.d("RECV", "MS ok");
                try {
                    // When the group goes silent, receive throws after 5 seconds and the loop
                    // ends, so the thread cannot block forever.
                    s.setSoTimeout(5000);
                    s.joinGroup(_group);
                    int pkts = 0;
                    boolean run = true;
                    while (run) {
                        try {
                            // A new Packet is needed for each datagram because the queue keeps a
                            // reference to every buffer until it is sent.
                            Decoder.Packet buf = new Decoder.Packet();
                            DatagramPacket recv = new DatagramPacket(buf._data, buf._data.length);
                            s.receive(recv);
                            buf._len = recv.getLength();
                            // When the queue is full, offer returns false and the packet is
                            // discarded, so the receive loop does not block.
                            _buffer.offer(buf);
                        } catch (Exception ex) {
                            Log.d("RECV", "r exc= " + ex.toString());
                            break;
                        }
                        pkts++;
                        synchronized (this) {
                            run = _run;
                        }
                        if (pkts % 100 == 0) {
                            Log.d("RECV", " pkts so far: " + pkts +
                                    " buf = " +_buffer.size() + " avail = " + _buffer.remainingCapacity());
                        }
                    }

                    Log.d("RECV", "MS leave ok");
                    s.leaveGroup(_group);
                    Log.d("RECV", "exit= " + run);
                } catch (Exception ex1) {
                    Log.d("RECV", "r exc2= " + ex1.toString());
                }
                s.close();
            } catch (Exception ex2) {
                Log.d("RECV", "r exc3= " + ex2.toString());
            }
        }
    }

    public void openStream(InetAddress group) {
    }

    /**
     * join has no time limit, so this returns only after the sender's run method has returned.
     */
    private void stop() {
        if (_sender != null) {
            _sender.stop();
        }
        try {
            if (_sender_thread.isAlive()) {
                _sender_thread.join();
            }
        } catch (Exception ex) {
        }
    }

    /******************KEYS********************************************/
    public void setKeys(HashMap<String, CipherKeys> map) {
        // Replaces the whole map, then re-selects keys for the host already playing, so new keys
        // apply to packets that are still flowing.
        synchronized (this) {
            _keys_map = map;
        }
        String ip;
        synchronized (this) {
            ip = _cur_ip;
        }
        setCurrentKeys(ip);
    }

    /**
     * Base class for the relay threads: their run loops read _run under the instance lock, and
     * stop clears it.
     */
    abstract class Sender implements Runnable {
        protected boolean _run = true;

        public void stop() {
            synchronized (this) {
                _run = false;
            }
        }

        /**
         * Descrambles each queued packet in place and writes it to out. Returns false only when a
         * write fails. Returns true after stop, after an interrupted poll, or after 10 empty 500
         * ms polls in a row (about 5 seconds without data); each packet resets that count.
         */
        protected boolean transferData(OutputStream out) {
            Log.d("SEND", "data tr");
            int trct = 0;
            boolean run = true;
            while (run && trct < 10) {
                synchronized (this) {
                    _is_trans = true;
                }
                Packet data = null;
                try {
                    data = _buffer.poll(500, TimeUnit.MILLISECONDS);
                    if (data != null) {
                        Decoder.this.decrypt(data);
                        trct = 0;
                        try {
                            out.write(data._data, 0, data._len);
                        } catch (IOException ex) {
                            Log.d("TRANSF", "except" + ex.toString());
                            trct = 11;
                            synchronized (this) {
                                _is_trans = false;
                            }
                            return false;
                        }
                    } else {
                        trct++;
                        Log.d("TRANS", "starv");
                    }
                }
                catch (Exception ex4) {
                    break;
                }
                synchronized (this) {
                    run = _run;
                    _is_trans = false;
                }
            }
            Log.d("TRANSF", "exit: " + trct + " run: " + run);
            return true;
        }
    }

    class UdpSender extends Sender {
        private int _port;
        private Uri _uri;
        private MyUdpDataSource _udp_src;
        public UdpSender(int port, Uri uri) {
            _port = port;
            _uri = uri;
            _udp_src = new MyUdpDataSource(_cryptListener, 1500);
        }

        @Override
        public void run() {
            try {
                _udp_src.open(new DataSpec(_uri));
                try {
                    DatagramSocket ss = new DatagramSocket();
                    try {
                        ss.setReuseAddress(true);
                        Log.d(TAG, "run: will send from " + ss.getLocalAddress() + ":" + ss.getPort() + " to: " + InetAddress.getByName("236.1.1.1").toString() + ":" + _port);
                        boolean run = true;
                        while (run) {
                            // Makes up to 10 reads between checks of _run; a read returning 0 or
                            // less ends the batch early so the flag is checked again.
                            for (int i = 0; i < 10; i++) {
                                byte[] buf = new byte[1500];
                                int len = _udp_src.read(buf, 0, 1500);
                                if (len > 0) {
                                    // The buffer holds 1500 bytes, but setLength trims the
                                    // datagram to the bytes actually read.
                                    DatagramPacket dp = new DatagramPacket(buf, buf.length, InetAddress.getByName("236.1.1.1"), _port);
                                    dp.setLength(len);
                                    ss.send(dp);
                                } else {
                                    break;
                                }
                            }
                            synchronized (this) {
                                run = _run;
                            }
                        }
                    } catch (Exception e) {
                        Log.d("DECODER", "UdpSender ex1 " + e.toString());
                    }
                    finally {
                        ss.close();
                    }
                }catch (Exception e) {
                    Log.d("DECODER", "UdpSender ex2 " + e.toString());
                }finally {
                    _udp_src.close();
                }
            }catch (Exception e) {
            }
        }
    }

    /**
     * Loopback HTTP server that serves one client at a time on its own thread: each request names
     * a multicast host and port, and that group's data is streamed back as the response body.
     */
    class TcpSender extends Sender {
        /************TCP SENDER****************************************************/
        private String readRequest(InputStream is) {
            // Reads header lines up to the first empty one and returns the first line, e.g. GET
            // /host:5000 HTTP/1.1. Returns null if reading throws, including on the 1-second
            // socket timeout set in run, or if the stream ends before any line.
            Log.d("SEND", "read req");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String request = null;
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    Log.d("SEND", "line read " + line + " len=" + line.length() + line.isEmpty());
                    if (line.isEmpty())
                        break;
                    if (request == null)
                        request = line;
                }
            } catch (Exception ex) {
                Log.d("SEND", "line read e " + ex.toString());
                return null;
            }
            Log.d("SEND", "read req ok " + request);
            return request;
        }

        /**
         * Drops the leading slash of the request target and splits it on colons: GET /host:5000
         * HTTP/1.1 gives {host, 5000}. Returns null when there are fewer than two request parts or
         * fewer than two colon parts; an empty target throws in substring and also gives null.
         */
        private String[] getIpPort(String request) {
            String[] parts = request.split(" ");
            Log.d("SEND", "getipport " + parts.length);
            if (parts.length > 1) {
                try {
                    Log.d("SEND", "getipport p1" + parts[1]);
                    String url = parts[1].substring(1);
                    String[] ss = url.split(":");
                    Log.d("SEND", "get ip " + url + " up l=" + ss.length);
                    if (ss.length > 1) {
                        return ss;
                    }
                } catch (Exception ex) {
                    Log.d("SEND", "get ip port e " + ex.toString());
                }
            }
            return null;
        }

        /**
         * Sends a 200 header with no Content-Length, so the body runs until the connection closes;
         * returns false if the write fails.
         */
        private boolean sendResponse(OutputStream os) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            boolean ok = false;
            try {
                writer.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n");
                writer.flush();
                Log.d("SEND", "resp ok");
                ok = true;
            } catch (IOException e) {
            }
            return ok;
        }

        private void processClient(Socket cl) {
            try {
                String request = readRequest(cl.getInputStream());
                if (request != null) {
                    String[] up = getIpPort(request);
                    if (up != null) {
                        // Discards packets left over from the previous group before the new
                        // receiver starts filling the queue.
                        _buffer.clear();
                        InetAddress ia = InetAddress.getByName(up[0]);
                        // The requested host's keys are installed before any of its packets are
                        // written.
                        synchronized (Decoder.this) {
                            _cur_ip = up[0];
                        }
                        Log.d("SEND", "up=" + up[0] + " :: " + up[1]);
                        setCurrentKeys(_cur_ip);
                        Log.d("SEND", "keys set");
                        // A port that is not a number throws here; the outer catch ends the
                        // request without sending a response.
                        Receiver r = new Receiver(ia, Integer.parseInt(up[1]));
                        Log.d("SEND", "rx created");
                        Thread th = new Thread(r);
                        Log.d("SEND", "starting thread");
                        th.setPriority(Thread.MAX_PRIORITY);
                        th.start();
                        th.setPriority(Thread.MAX_PRIORITY);
                        Log.d("SEND", "cl th start");
                        boolean ret = true;
                        try {
                            OutputStream outs = cl.getOutputStream();
                            // If the header cannot be written, nothing is streamed and ret stays
                            // true, so no error is reported.
                            if (sendResponse(outs)) {
                                ret = transferData(outs);
                            }
                            Log.d("SEND", "cl th stop");
                        } catch (Exception ex2) {
                            ret = false;
                        }
                        // The client is closed first, then the receiver is stopped and joined,
                        // which can take up to its 5-second receive timeout.
                        cl.close();
                        r.stop();
                        th.join();
                        Log.d("SEND", "cl th stop ok");
                        // Code 1 is reported when writing to the client failed or its output
                        // stream could not be obtained.
                        if (!ret)
                            _on_error.onError(1);
                    }
                }
            } catch (Exception ex) {
                Log.d("SEND", "exception on creating new client: " + ex.toString());
            }
        }

        @Override
        public void run() {
            // Binds the loopback address on port 12340 with a 1-second accept timeout, so _run is
            // checked at least once a second while idle. Each client is served to completion on
            // this thread before the next accept.
            try {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                Log.d("SEND", "sender run");
                ServerSocket serv = new ServerSocket();
                serv.setReuseAddress(true);
                serv.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 12340));
                Log.d("SEND", "sender run bound");
                try {
                    serv.setSoTimeout(1000);
                    boolean run = true;
                    while (run) {
                        try {
                            Log.d("SEND", "sender run accepting");
                            Socket cl = serv.accept();
                            cl.setSoTimeout(1000);
                            processClient(cl);
                            cl.close();
                        } catch (Exception ex2) {
                        }
                        synchronized (this) {
                            run = _run;
                        }
                    }
                    Log.d("SEND", "sender run exit");
                } catch (Exception ex1) {
                }
                serv.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Hooks descrambling into MyUdpDataSource reads: the host of the opened URI selects the keys,
     * and each transferred chunk is descrambled in place in the source's packet buffer.
     */
    public class CryptDataListener implements TransferListener<MyUdpDataSource> {
        private Uri _uri = Uri.EMPTY;
        @Override
        public void onTransferStart(MyUdpDataSource source, DataSpec dataSpec) {
            synchronized (Decoder.this) {
                // Stored so a later setKeys re-selects keys for this host.
                _cur_ip = dataSpec.uri.getHost();
            }
            setCurrentKeys(dataSpec.uri.getHost());
        }

        @Override
        public void onBytesTransferred(MyUdpDataSource source, int bytesTransferred) {
            decrypt(source.getPacketBuffer(), bytesTransferred);
        }

        @Override
        public void onTransferEnd(MyUdpDataSource source) {
            _uri = Uri.EMPTY;
        }
    }
}
