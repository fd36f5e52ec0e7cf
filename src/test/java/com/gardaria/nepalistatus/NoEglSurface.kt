package com.gardaria.nepalistatus

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host has no EGL: the video player's surface clearing (GL calls) is left out, the rest of the
 * player runs. Set for every test in robolectric.properties, so all of them share one sandbox.
 */
@Implements(className = "com.devbrackets.android.exomedia.core.video.surface.BaseSurfaceEnvelope", isInAndroidSdk = false)
class NoEglSurface {
    /**
     * An empty body: no GL call runs, and the rest of the envelope is unchanged.
     */
    @Implementation
    fun clearSurface() {}
}
