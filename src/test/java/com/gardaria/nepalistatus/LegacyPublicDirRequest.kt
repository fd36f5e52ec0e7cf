package com.gardaria.nepalistatus

import android.app.DownloadManager
import android.os.Environment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager
import java.io.File

/** The host refuses non-standard public folders from SDK 29 up; a phone takes them from this target-28 app. */
@Implements(DownloadManager.Request::class)
class LegacyPublicDirRequest : ShadowDownloadManager.ShadowRequest() {
    /**
     * The request this shadow stands behind. It is returned so callers can keep chaining.
     */
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        // As the phone's Environment builds it: a leading '/' still lands under external storage.
        val base = File(Environment.getExternalStorageDirectory(), dirType)
        // Created here because the download writes straight into it.
        if (!base.exists()) base.mkdirs()
        setDestinationFromBase(base, subPath)
        return request
    }
}
