/*
 * Hosts a full-screen web portal page over a video surface and lets the page control playback
 * through a JavaScript object named stb. Once the surface exists, the WebView is configured,
 * scaled to fit a 1280x720 layout and loaded with device details in the query. A play call from
 * the page builds a new player for the surface; player callbacks become stb_onEvent calls into the
 * page on the UI thread. A Decoder is always created and shared with every player, and with the
 * decoder flag on, a KeysRequester thread supplies it with keys.
 */
package ru.drarira.stblib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;

public class MainActivity extends Activity implements SurfaceHolder.Callback,
        IPlayer.OnCompletionListener,
        IPlayer.OnPreparedListener,
        IPlayer.OnErrorListener,
        IPlayer.OnSeekCompleteListener {
    /**
     * Host for the key request URL; the page URL in surfaceCreated spells out its host on its own.
     */
    private static final String _portal_url = "stb-portal.example";
    /**
     * Passed to the page unchanged by isMulticastAvailable.
     */
    private static final boolean _enable_multicast = false;
    /**
     * When false, no KeysRequester runs, so the Decoder gets no keys from this class.
     */
    private static final boolean _enable_decoder = false;
    /**
     * Player type chosen from the mime string by the two-argument play; all three are IJK, so
     * every play path builds the same kind of player.
     */
    private static final IPlayer.PlayerType _mpeg2_player = IPlayer.PlayerType.IJK;
    private static final IPlayer.PlayerType _mpeg4_player = IPlayer.PlayerType.IJK;
    private static final IPlayer.PlayerType _default_player = IPlayer.PlayerType.IJK;
    SurfaceHolder holder;
    IPlayer player = null;
    /**
     * Set by the bridge's play calls and cleared by stop and onPause; it reflects what the page
     * asked for, not whether playback has started.
     */
    boolean playing = false;
    /**
     * alpha and aspect are only stored and read back by the page; nothing here applies them to the
     * video.
     */
    int alpha = 0;
    int aspect = 0;
    /**
     * True only from onPrepared of the current player until the next createPlayer.
     */
    boolean _prepared = false;
    /**
     * Cancelled once a player is prepared and when the activity is destroyed; a java.util.Timer
     * cannot schedule new tasks after cancel.
     */
    Timer _prep_tm = new Timer();
    private Thread _th;

    protected final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two uppercase hex digits plus a colon, then drops the last colon, so
     * {0x0A, 0xFF} gives "0A:FF". An empty array throws, since substring gets end index -1.
     */
    public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ':';
        }
        String res = new String(hexChars);
        return res.substring(0, res.length() - 1);
    }

    /**
     * Returns the hardware address of the first interface, in enumeration order, that is up, not
     * loopback and reports one; an empty string if none does or enumeration fails.
     */
    private String getHW() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback()) {
                    byte[] hw = intf.getHardwareAddress();
                    if (hw != null) {
                        return bytesToHex(hw);
                    }


                }
            }
        } catch (SocketException ex){
        }
        return "";
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * Setting up the page here means each newly created surface reloads the portal and adds the
     * stb interface again.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        WebView wv = findViewById(R.id.webView);
        String useragent = wv.getSettings().getUserAgentString();
        wv.getSettings().setUserAgentString("DRARIRA - ARES_Android_TV_v001 - Android - " + Build.VERSION.RELEASE + "! " + useragent);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setAllowFileAccess(true);
        // Page scripts reach JavaScriptHandler as the global stb; its @JavascriptInterface methods
        // run on a WebView background thread, not the UI thread.
        wv.addJavascriptInterface(new JavaScriptHandler(this), "stb");
        wv.setBackgroundColor(0x00000000);
        wv.setWebViewClient( new WebViewClient() {
            @Override
            public void onLoadResource (WebView view, String url)
            {
                super.onLoadResource(view, url);
            }
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        // Picks a percentage scale so a 1280x720 page fits: a 1920x1080 screen gives ys 150 and xs
        // 150, so 150; taking the smaller keeps the whole page visible at other aspect ratios.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int ys = (int)(display.getHeight() / 720.0f * 100);
        int xs = (int)(display.getWidth() / 1280.0f * 100);
        int sc = Math.min(ys, xs);
        wv.setInitialScale(sc);
        String manufacturer = Build.MANUFACTURER;
        //Model & product
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String q="";
        try {
            // Each device field is URL-encoded and appended as a query parameter; if encoding
            // failed, q stays empty and the page loads without them.
            q = "&manufacturer=" + URLEncoder.encode(manufacturer, "utf-8") +
                    "&brand=" + URLEncoder.encode(brand, "utf-8") +
                    "&product=" + URLEncoder.encode(product, "utf-8") +
                    "&model=" + URLEncoder.encode(model, "utf-8");
        } catch (UnsupportedEncodingException e) {

        }
        wv.loadUrl("http://stb-portal.example/?screen=1280x720" + q);

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    /**
     * Each player callback posts a WebRunnable to the UI thread, where WebView calls have to run,
     * with the code of the event to report.
     */
    @Override
    public void onSeekCompleted (IPlayer iPlayer)
    {
        WebView wv = findViewById(R.id.webView);
        runOnUiThread(new WebRunnable(wv, 2));
    }

    @Override
    public void onCompleted (IPlayer iPlayer)
    {
        WebView wv = findViewById(R.id.webView);
        runOnUiThread(new WebRunnable(wv, 1));
    }

    @Override
    public boolean onError(IPlayer iPlayer, int what, int extra) {
        Log.d("PLAYER", "onError");
        WebView wv = findViewById(R.id.webView);
        runOnUiThread(new WebRunnable(wv, 5));
        return false;
    }

    /**
     * Synchronized with createPlayer and onPause, so the player field cannot be swapped mid-way;
     * it starts playback and tells the page canplay.
     */
    @Override
    public synchronized void onPrepared(IPlayer iPlayer) {
        if (iPlayer != player)
            return; // released, or replaced by a new player
        _prep_tm.cancel();
        _prepared = true;
        player.start();
        WebView wv = findViewById(R.id.webView);
        runOnUiThread(new WebRunnable(wv, 4));
    }

    /**
     * Maps an event code to a name for the page's stb_onEvent: 1 ended, 2 seeked, 4 canplay, 5
     * error, anything else unknown.
     */
    public class WebRunnable implements Runnable {
        WebView wv;
        int ev;
        WebRunnable(WebView view, int evt) {
            this.wv  = view;
            ev = evt;
        }
        @Override
        public void run() {
            String event = "unknown";
            switch (ev) {
                case 1:
                    event = "ended";
                    break;
                case 2:
                    event = "seeked";
                    break;
                case 4:
                    event = "canplay";
                    break;
                case 5:
                    event = "error";
                    break;
            }
            wv.loadUrl("javascript:stb_onEvent('" + event + "')");
        }
    }
    Uri _current_uri;
    /**
     * Tears down any existing player, calling reset first only when it already has the requested
     * type, then builds a new one of type pt on the shared _decoder, registers this activity for
     * all four callbacks, binds it to the surface and starts async preparation, which ends in
     * onPrepared.
     */
    protected synchronized void createPlayer(Uri url, IPlayer.PlayerType pt) {
        _current_uri = url;
        _prepared = false;
        Log.d("APP", "createPl");
                // If reset or release throws, player is still non-null, so the exception is logged
                // and that old player is given the new source below.
                if (player != null) {
                    try {
                        if (player.getType() == pt)
                            player.reset();
                        player.release();
                        player = null;
                    } catch (Exception ex) {
                        Log.d("App", "createPl exc = " + ex.toString());
                    }
                }
                if (player == null) {
                    Log.d("APP", "createPl rel");
                    switch (pt) {
                        case IJK:
                            player = new IJKPlayerW(_decoder);
                            break;
                        case Native:
                            player = new NativePlayer(_decoder);
                            break;
                        case Exo:
                            WExoPlayer eplayer = new WExoPlayer(MainActivity.this);
                            eplayer.setDecoder(_decoder);
                            player = eplayer;
                            break;
                        default:
                            break;
                    }
                    Log.d("APP", "createPl new" + player.toString());
                    player.setOnCompletionListener(MainActivity.this);
                    player.setOnPreparedListener(MainActivity.this);
                    player.setOnErrorListener(MainActivity.this);
                    player.setOnSeekCompleteListener(MainActivity.this);
                }
                // Uses the holder saved in onCreate.
                player.setDisplay(holder);
                Log.d("APP", "createPl set");
                try {

                    player.setDataSource(MainActivity.this, url);
                    player.prepareAsync();
                    Log.d("APP", "createPl pa");
                } catch (IOException e) {
                    Log.d("APP", "createPl ex" + e.toString());
                    player.reset();
                    player.release();
                    player = null;
                }
    }
    private KeysRequester _kr = null;
    private Decoder _decoder = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

Log.d("APP", "START");
        // Always built, with no sender; its error callback only logs. Every player made in
        // createPlayer gets this same instance.
        _decoder = new Decoder(Decoder.SenderType.NOSender, new Decoder.OnError() {
            @Override
            public void onError(int code) {
                Log.d("APP", "TCP error, retry");
            }
        });
        if (_enable_decoder) {
            try {
                // Keys are requested over HTTPS with this device's hardware address; the listener
                // is set before the thread starts so the polling thread sees it, and each result
                // goes straight to the Decoder.
                _kr = new KeysRequester(new URL("https://" + _portal_url + "/"), getHW(), this);
                _kr.setOnKeysReady(new KeysRequester.OnKeysReady() {
                    @Override
                    public void onReady(HashMap<String, CipherKeys> keys) {
                        _decoder.setKeys(keys);
                    }
                });
                _th = new Thread(_kr);
                _th.start();
            } catch (Exception e) {
                Log.d("APP", "KeysRequester: " + e.toString());
            }
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        SurfaceView sv = findViewById(R.id.surfaceView);
        holder = sv.getHolder();
        // Registering the callback leads to surfaceCreated, which loads the portal page.
        holder.addCallback(this);

    }
    @Override
    protected synchronized void onPause() {
        if (player != null) {
            player.release();
            player = null;
            playing = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // _kr is null when the decoder flag is off; stop lets the key loop end after its current
        // step.
        if (_kr != null)
            _kr.stop();
        _prep_tm.cancel();
        super.onDestroy();
    }



    /**
     * The page reaches these methods through stb. Times cross this bridge in whole seconds, while
     * the player works in milliseconds.
     */
    public class JavaScriptHandler {
        Context mContext;
        /** Instantiate the interface and set the context */
        public JavaScriptHandler(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void play(String url) {
            Log.d("JS", url);

            MainActivity.this.createPlayer(Uri.parse(url), _default_player);
            playing = true;

        }
        @JavascriptInterface
        public void play(String url, String mime) {
            IPlayer.PlayerType pt = _default_player;
            Log.d("JS", url + " mime " + mime);
            // mp2v is checked before mp4, so a mime containing both picks the MPEG-2 type; a null
            // mime throws.
            if (mime.contains("mp2v"))
                pt = _mpeg2_player;
            else if (mime.contains("mp4"))
                pt = _mpeg4_player;
            MainActivity.this.createPlayer(Uri.parse(url), pt);

            playing = true;

        }
        @JavascriptInterface
        public void InitPlayer() {

        }
        @JavascriptInterface
        public boolean IsPlaying() {
            return playing;
        }

        @JavascriptInterface
        public void pause() {
            if (player != null)
                player.pause();
        }

        @JavascriptInterface
        public void continuePlay() {
            if (player != null)
                player.start();
        }

        @JavascriptInterface
        public void stop() {
            if (player != null)
                player.stop();
            playing = false;
        }

        @JavascriptInterface
        public void setVolume(int volume) {
            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Maps 0-100 onto the stream's range with integer division, so max 15 and volume 50
            // gives 7; flag 0 shows no volume UI.
            int set_volume = (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume) / 100;
            audio.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    set_volume,
                    0);
        }

        @JavascriptInterface
        public boolean isMulticastAvailable() {
            Log.d("JS", "mul avail");
            return _enable_multicast;
        }

        @JavascriptInterface
        public int getVolume() {
            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Inverse of setVolume, rounding down: level 7 of 15 reads back as 46, so setting then
            // getting may not return the same number.
            return (100 * audio.getStreamVolume(AudioManager.STREAM_MUSIC)) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        @JavascriptInterface
        public void SetWinMode(int mode, int unk) {

        }

        @JavascriptInterface
        public void SetMode(int mode) {

        }

        @JavascriptInterface
        public void setMute(boolean value) {
            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // Mute and unmute adjustments leave the stored level as it is, so unmuting restores
            // the previous volume.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, value?AudioManager.ADJUST_MUTE:AudioManager.ADJUST_UNMUTE, 0);
        }

        @JavascriptInterface
        public boolean getMute() {
            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            return audio.isStreamMute(AudioManager.STREAM_MUSIC);
        }

        @JavascriptInterface
        public void setPosition(int time) {
            // Seeks only when the player reports a duration above 0; the time in seconds becomes
            // milliseconds, so 90 seeks to 90000.
            int dur = player != null ? player.getDuration() : 0;
            if (dur > 0)
                player.seekTo(time*1000);
        }

        @JavascriptInterface
        public int getPosition() {
            // Reported in whole seconds, rounding down, and 0 when there is no player.
            return player != null ? player.getCurrentPosition() / 1000 : 0;
        }

        @JavascriptInterface
        public int GetMediaLen() {
            return player != null ? player.getDuration() / 1000 : 0;
        }

        @JavascriptInterface
        public void setAudioPID(int pid) {

        }

        @JavascriptInterface
        public int getAudioPID() {
            return 1;
        }

        @JavascriptInterface
        public void SetSubtitles(boolean show) {

        }

        @JavascriptInterface
        public void SetSubtitlePID(int pid) {

        }

        @JavascriptInterface
        public int GetSubtitlePID() {
            return 1;
        }

        @JavascriptInterface
        public void SetWinAlphaLevel(int level) {
            alpha = level;
        }

        @JavascriptInterface
        public int GetWinAlphaLevel() {
            return alpha;
        }

        @JavascriptInterface
        public void SetAspect(int aspect) {
            MainActivity.this.aspect = aspect;
        }

        @JavascriptInterface
        public int GetAspect() {
            return aspect;
        }

        @JavascriptInterface
        public String getMacAddress() {
            return getHW();
        }

        /**
         * Matches the parameter name case-insensitively and answers with a fixed string or the
         * hardware address; any other name gives an empty string.
         */
        @JavascriptInterface
        public String RDir(String param) {
            if (param.equalsIgnoreCase("Model")) {
                return "MAG250";
            } else if (param.equalsIgnoreCase("Img_Ver")) {
                return "ImageVersion: 0.2.18-r8-250 Thu Nov 13 17:56:57 EET 2014";
            } else if (param.equalsIgnoreCase("ImageDescription")) {
                return "0.2.18-r8-250-ares-5";
            } else if (param.equalsIgnoreCase("MACAddress")) {
                return getHW();
            }
            return "";
        }

        @JavascriptInterface
        public String Version() {
            return "JS API version: 1; STB API version: 1;\n Player Engine version: 1";
        }

        @JavascriptInterface
        public void Debug(String msg) {
            Log.d("JS", "Debug:" + msg);
        }
    }



}
