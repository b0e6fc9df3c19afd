package ru.drarira.stblib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the operator's portal page, and the app's start: builds MainActivity under
 * Robolectric, creates its surface as the system would, and drives the page's `stb` object. main
 * prints the URL that the WebView loaded, then reads calls from standard input, one a line
 * ("play udp://127.0.0.1:5000", "setVolume 40", "getPosition", "wait 1500" to let 1500 ms pass),
 * and prints each result and each javascript: event that the page receives. Tests drive it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Portal {
    /** Keeps every URL that a WebView loads, so that no event is missed (robolectric.properties). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    MainActivity.JavaScriptHandler stb;
    private int seen;

    static Portal open() {
        RecordingWebView.loaded.clear();
        Portal p = new Portal();
        p.controller = Robolectric.buildActivity(MainActivity.class).setup();
        p.activity = p.controller.get();
        SurfaceView surface = p.activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        p.webView = p.activity.findViewById(R.id.webView);
        p.stb = (MainActivity.JavaScriptHandler) shadowOf(p.webView).getJavascriptInterface("stb");
        return p;
    }

    /** The URLs that the WebView loaded since the last call. */
    List<String> loaded() {
        List<String> urls = new ArrayList<>(RecordingWebView.loaded.subList(seen, RecordingWebView.loaded.size()));
        seen = RecordingWebView.loaded.size();
        return urls;
    }

    /** Lets ms pass, both for the players' threads and on the main looper's clock. */
    static void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Waits at most 5 s of real time for the page to get the event; the events up to it. */
    List<String> await(String event) throws InterruptedException {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 500 && !urls.contains("javascript:stb_onEvent('" + event + "')"); i++) {
            pass(10);
            urls.addAll(loaded());
        }
        return urls;
    }

    @Test
    public void run() throws Exception {
        Portal page = open();
        System.out.println(page.loaded().get(0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("wait")) {
                pass(Long.parseLong(words[1]));
            } else if (!words[0].isEmpty()) {
                System.out.println(line.trim() + " -> " + page.call(words));
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (String url : page.loaded()) {
                System.out.println(url);
            }
        }
    }

    private String call(String[] words) {
        for (Method m : MainActivity.JavaScriptHandler.class.getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(words[0]) || types.length != words.length - 1) {
                continue;
            }
            Object[] args = new Object[types.length];
            try {
                for (int i = 0; i < types.length; i++) {
                    String w = words[i + 1];
                    args[i] = types[i] == int.class ? Integer.valueOf(w) : types[i] == boolean.class ? Boolean.valueOf(w) : w;
                }
                Object result = m.invoke(stb, args);
                return m.getReturnType() == void.class ? "done" : String.valueOf(result);
            } catch (Exception e) {
                return "failed: " + (e.getCause() != null ? e.getCause() : e);
            }
        }
        return "no such call";
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Portal.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
