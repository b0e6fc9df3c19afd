package ru.drarira.stblib;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

/**
 * Reads a udp:// stream a datagram at a time: joins the group of a multicast address, else binds to
 * the address and port. Right after each receive the listener gets the packet's length and may
 * change the packet buffer in place (the decoder descrambles it there) before read copies out of it.
 */
public class MyUdpDataSource implements DataSource {
    public static class UdpDataSourceException extends IOException {
        public UdpDataSourceException(IOException cause) {
            super(cause);
        }
    }

    /** Makes sources whose packets go through the decoder's data listener. */
    public static class MyFactory implements DataSource.Factory {
        private Decoder _decoder;

        public MyFactory(Decoder decoder, Uri uri) {
            _decoder = decoder;
        }

        @Override
        public DataSource createDataSource() {
            return new MyUdpDataSource(_decoder.getDataListener(), 1500);
        }
    }

    // Without a timeout a read could wait for ever, and Decoder's UdpSender could never be stopped.
    private static final int SOCKET_TIMEOUT_MS = 5000;

    private TransferListener<? super MyUdpDataSource> _listener;
    private byte[] _packet_buffer;
    private DatagramPacket _packet;
    private DatagramSocket _socket = null;
    private InetAddress _address;
    private int _packet_remaining = 0;

    public MyUdpDataSource(TransferListener<? super MyUdpDataSource> listener, int maxPacketSize) {
        _listener = listener;
        _packet_buffer = new byte[maxPacketSize];
        _packet = new DatagramPacket(_packet_buffer, maxPacketSize);
    }

    @Override
    public long open(DataSpec dataSpec) throws UdpDataSourceException {
        try {
            _address = InetAddress.getByName(dataSpec.uri.getHost());
            if (_address.isMulticastAddress()) {
                MulticastSocket ms = new MulticastSocket(dataSpec.uri.getPort());
                ms.joinGroup(_address);
                _socket = ms;
            } else {
                _socket = new DatagramSocket(new InetSocketAddress(_address, dataSpec.uri.getPort()));
            }
            _socket.setSoTimeout(SOCKET_TIMEOUT_MS);
        } catch (IOException e) {
            throw new UdpDataSourceException(e);
        }
        if (_listener != null)
            _listener.onTransferStart(this, dataSpec);
        // A live stream has no length: C.LENGTH_UNSET
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws UdpDataSourceException {
        if (_packet_remaining == 0) {
            try {
                _socket.receive(_packet);
            } catch (IOException e) {
                throw new UdpDataSourceException(e);
            }
            _packet_remaining = _packet.getLength();
            if (_listener != null)
                _listener.onBytesTransferred(this, _packet_remaining);
        }
        int start = _packet.getLength() - _packet_remaining;
        int len = Math.min(_packet_remaining, readLength);
        System.arraycopy(_packet_buffer, start, buffer, offset, len);
        _packet_remaining -= len;
        return len;
    }

    @Override
    public void close() {
        if (_socket != null && !_socket.isClosed()) {
            if (_address.isMulticastAddress()) {
                try {
                    ((MulticastSocket) _socket).leaveGroup(_address);
                } catch (IOException e) {
                }
            }
            _socket.close();
            if (_listener != null)
                _listener.onTransferEnd(this);
        }
        _packet_remaining = 0;
    }

    public byte[] getPacketBuffer() {
        return _packet_buffer;
    }
}
