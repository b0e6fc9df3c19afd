/*
 * Runs on its own thread, asking a JSON-RPC endpoint for media keys and handing the listener a map
 * from destination address to CipherKeys. Each request sends get_media_keys with the hardware
 * address, over plain HTTP or over HTTPS that trusts only the certificate in the server.crt asset,
 * then parses the reply. The smallest update_period among the returned keys sets how many
 * one-second sleeps pass before the next request. The listener field is read on the polling thread
 * without synchronization, so it is set before the thread starts, and stop ends the loop through a
 * volatile flag.
 */
package ru.drarira.stblib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeysRequester implements Runnable {

    /**
     * Invoked on the polling thread, not the UI thread, after a reply has been fully parsed; it
     * receives the _keys map object itself each time.
     */
    public interface OnKeysReady {
        void onReady(HashMap<String, CipherKeys> keys);
    }

    /**
     * Keyed by the media list's daddr; each refresh adds or overwrites entries, and nothing in
     * this class removes them.
     */
    private HashMap<String, CipherKeys> _keys = new HashMap<>();

    /**
     * Countdown in seconds until the next request; 0 or -1 means request now. Keys with update
     * periods 30 and 10 leave 10, so ten one-second sleeps run (10 down to 1) before the next
     * request.
     */
    private int _update_period = -1;
    private URL _url;
    private String _hw;
    private Context _ctx;
    private OnKeysReady _on_ready = null;
    /**
     * volatile so a stop call from another thread is seen by the loop, which checks it only at the
     * top of each pass, so a sleep or request in progress finishes first.
     */
    private volatile boolean _run = true;


    void setOnKeysReady(OnKeysReady _on_ready) {
        this._on_ready = _on_ready;
    }

    /**
     * Only stores the endpoint, the address string sent as macaddr and the Context used to open
     * the certificate asset; nothing connects until run.
     */
    public KeysRequester(URL url, String hw, Context ctx) throws Exception {
        _url = url;
        _hw = hw;
        _ctx = ctx;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, so "1aF0" gives {0x1A, 0xF0}.
     * An odd-length string throws on its last pair because charAt reads past the end.
     */
    public static byte[] hex2byte(String hex) {
        int len = hex.length();
        final byte[] bval = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bval[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bval;
    }
    @Override
    public void run() {
        // No countdown at start, so the first pass sends a request at once.
        _update_period = -1;
        while (_run) {
            try {
                // While a countdown is pending, each pass sleeps one second and loops back through
                // the _run check; an interrupt only cuts that second short.
                if (_update_period > 0) {
                    _update_period--;
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (Exception e) {
                    }

                    continue;
                }
                Log.d("THR", "RUN");
                String jsonText = "";
                try {
                    // Builds a JSON-RPC 2.0 request identifying the box by the hardware address
                    // given to the constructor.
                    JSONObject jreq = new JSONObject();
                    jreq.put("jsonrpc", "2.0");
                    jreq.put("id", 1);
                    jreq.put("method", "get_media_keys");
                    JSONObject jpar = new JSONObject();
                    jpar.put("version", 3);
                    jpar.put("terminal_type", "XXX");
                    jpar.put("macaddr", _hw);

                    jreq.put("params", jpar);
                    jsonText = jreq.toString();
                } catch (JSONException e) {

                }
                Log.d("THR", "json ok");
                HttpURLConnection urlConnection;
                if (jsonText.isEmpty())
                {
                }
                // Only URL text starting with https gets the custom trust setup; any other URL is
                // cast straight to HttpURLConnection.
                if(_url.toString().startsWith("https")) {

                    // Load CAs from an InputStream
                    // (could be from a resource or ByteArrayInputStream or ...)
                    // Any failure while setting up TLS ends the requester thread.
                    CertificateFactory cf = null;
                    try {
                        cf = CertificateFactory.getInstance("X.509");
                    } catch (CertificateException e) {
                        Log.d("HTTP", "sendRequest c");
                        return;
                    }
                    InputStream caInput = null;
                    try {
                        // The trust anchor is read from the server.crt asset, so that file must be
                        // packaged with the app.
                        caInput = _ctx.getAssets().open("server.crt");

                    } catch (IOException e) {
                        Log.d("HTTP", "sendRequest cain");
                        return;
                    }

                    Certificate ca;
                    try {

                        ca = cf.generateCertificate(caInput);
                        System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                    } catch (CertificateException e) {
                        return;
                    } finally {
                        try {
                            caInput.close();
                        } catch (IOException e) {
                            return;
                        }
                    }

                    // Create a KeyStore containing our trusted CAs
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = null;
                    try {
                        keyStore = KeyStore.getInstance(keyStoreType);

                        // Loading with null makes an empty keystore, so after the next line it
                        // holds only the asset certificate and the system CAs are not trusted for
                        // this connection.
                        keyStore.load(null, null);
                        keyStore.setCertificateEntry("ca", ca);

                        // Create a TrustManager that trusts the CAs in our KeyStore
                        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                        tmf.init(keyStore);

                        // Create an SSLContext that uses our TrustManager
                        SSLContext context = SSLContext.getInstance("TLS");
                        context.init(null, tmf.getTrustManagers(), null);

                        // Tell the URLConnection to use a SocketFactory from our SSLContext
                        HttpsURLConnection surlConnection = (HttpsURLConnection) _url.openConnection();
                        // Host names are still checked by the platform default verifier; only the
                        // set of trusted CAs changes.
                        surlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                        surlConnection.setSSLSocketFactory(context.getSocketFactory());
                        urlConnection = surlConnection;
                    } catch (Exception e) {
                        return;
                    }

                } else
                    urlConnection = (HttpURLConnection)_url.openConnection();
                Log.d("THR", "con open");
                // Output and method must be set before getOutputStream, which opens the
                // connection; the later connect call then has nothing left to do.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("charset", "utf-8");

                Log.d("THR", "con open1");

                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                Log.d("THR", "con open2");
                writer.write(jsonText);

                writer.flush();
                Log.d("THR", "con open3");
                writer.close();

                Log.d("THR", "con wr");

                urlConnection.connect();

                Log.d("THR", "con con");

                try {
                    // Reads the whole body line by line, adding back the newline that readLine
                    // strips; the reader decodes with the platform default charset.
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                    BufferedReader r = new BufferedReader(new InputStreamReader(in));
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                    Log.d("RESP", total.toString());

                    JSONObject response = new JSONObject(total.toString());
                    JSONObject res = response.getJSONObject("result");
                    JSONObject keys = res.getJSONObject("keys");
                    JSONArray ka = keys.names();
                    HashMap<String, CipherKeys> k = new HashMap<>();
                    // Reset so the minimum below starts fresh; a reply with no keys leaves it at
                    // -1, and any failure before this point leaves it at 0 or -1, so either way
                    // the next request is sent without waiting.
                    _update_period = -1;
                    for (int i = 0; i < ka.length(); i++) {
                        Log.d("THR", "kname = " + ka.getString(i));
                        String kname = ka.getString(i);
                        // Each key needs values with entries "1" and "2" (hex for the odd and even
                        // key), plus size and update_period; a missing field throws JSONException
                        // and drops the whole reply, including keys already put in k.
                        JSONObject jk = keys.getJSONObject(kname);
                        JSONObject vals = jk.getJSONObject("values");
                        String odd = vals.getString("1");
                        String even = vals.getString("2");
                        int sz = jk.getInt("size");
                        int upd = jk.getInt("update_period");
                        if (_update_period < 0 || _update_period > upd)
                            _update_period = upd;
                        k.put(kname, new CipherKeys(
                                new CipherKeys.CipherKey(hex2byte(odd), sz),
                                new CipherKeys.CipherKey(hex2byte(even), sz)
                        ));
                    }
                    // Maps the destination address of each UDP entry to the key named in its key
                    // field; other protocols are skipped, and a name not found in k stores null.
                    JSONArray ml = res.getJSONArray("medialist");
                    for (int i = 0; i < ml.length(); i++) {
                        JSONObject m = ml.getJSONObject(i);
                        if (m.getString("protocol").equalsIgnoreCase("udp"))
                            _keys.put(m.getString("daddr"), k.get(m.getString("key")));
                    }
                    Log.d("THR", "nread = " + _keys.size());
                    // Reached only when keys and medialist both parsed, so the listener never sees
                    // a half-read reply.
                    if (_on_ready != null)
                        _on_ready.onReady(_keys);
                } catch (IOException ex) {

                } catch (JSONException je) {

                } finally {
                    // Runs after success and after either caught exception; any other exception
                    // still goes on to the outer catch after the disconnect.
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                // Failures from opening or writing the connection are only logged, and the loop
                // carries on to the next pass.
                Log.d("THR", e.toString());
            }
        }
    }
    public void stop() {
        _run = false;
    }

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

}
