/*
 * Application subclass that enables multidex, publishes itself as a static instance, and starts
 * OneSignal push with in-focus notifications shown as system notifications.
 */
package com.gardaria.nepalistatus.utils

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.onesignal.OneSignal

class MyApplication : Application() {


    override fun onCreate() {
        MultiDex.install(this)
        super.onCreate()
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).init()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        instance = this
    }

    companion object {


        /**
         * Set in attachBaseContext, before onCreate runs; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: MyApplication
            private set

    }
}
