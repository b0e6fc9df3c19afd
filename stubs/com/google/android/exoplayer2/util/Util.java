/*
 * Stand-in for ExoPlayer 2.0's Util (ExoPlayer 2.0 is not served by a registry here):
 * the user agent method that the project calls.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.0";
    }
}
