// Stand-in for Fabric's Fabric: with(...) records nothing and starts nothing (no crash reporting here).
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return INSTANCE;
    }
}
