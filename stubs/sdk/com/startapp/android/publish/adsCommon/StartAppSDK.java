// Stand-in for the StartApp SDK's StartAppSDK: initialisation does nothing (no ad network here).
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.content.Context;

public final class StartAppSDK {

    private StartAppSDK() {
    }

    public static void init(Activity activity, String appId, boolean returnAds) {
        init((Context) activity, appId, returnAds);
    }

    public static void init(Context context, String appId, boolean returnAds) {
        // Nothing to set up: the stand-in never shows an ad.
    }
}
