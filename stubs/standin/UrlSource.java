/*
 * Stand-in, not a library: reads a file:// or http(s):// URL for the ijkplayer and ExoPlayer stand-ins.
 */
package standin;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlSource implements MediaEngine.Source {
    /** The length in bytes once opened, -1 when the server gives none. */
    public long length = -1;
    private final Uri uri;
    private InputStream in;

    public UrlSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean open() throws IOException {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            in = new FileInputStream(file);
            length = file.length();
        } else {
            URLConnection connection = new URL(uri.toString()).openConnection();
            in = connection.getInputStream();
            length = connection.getContentLengthLong();
        }
        return length >= 0;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (in != null) {
            in.close();
        }
    }
}
