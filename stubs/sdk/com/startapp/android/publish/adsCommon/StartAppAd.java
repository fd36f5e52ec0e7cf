// Stand-in for the StartApp SDK's StartAppAd: shows no ad; showAd reports adNotDisplayed
// (with a non-null Ad, since some callers declare the parameter non-null) on the main thread,
// posted like a real SDK's later callback, so the app's fallback navigation runs.
package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
        // No splash ad is ever shown.
    }

    /** Shows nothing; returns false and later calls listener.adNotDisplayed. */
    public boolean showAd(final AdDisplayListener listener) {
        if (listener != null) {
            final Ad ad = new Ad();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.adNotDisplayed(ad);
                }
            });
        }
        return false;
    }
}
