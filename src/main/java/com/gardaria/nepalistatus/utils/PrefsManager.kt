/*
 * Wraps one SharedPreferences file with typed getters and setters that write through a single
 * shared editor and commit synchronously. getOrCreate must run first: it opens the file, creates
 * the editor and the one instance, all stored in companion fields. loadPrefs then copies saved
 * values into companion fields so other code can read them without touching storage.
 */
package com.gardaria.nepalistatus.utils

import android.content.Context
import android.content.SharedPreferences

class PrefsManager {
    /**
     * Before getOrCreate the null editor makes every put a silent no-op; commit's success result
     * is ignored.
     */
    fun putString(key: String, value: String) {
        editor?.putString(key, value)
        editor?.commit()
    }

    fun putBoolean(key: String, b: Boolean?) {
        editor?.putBoolean(key, b!!)
        editor?.commit()
    }

    fun putInt(key: String, i: Int) {
        editor?.putInt(key, i)
        editor?.commit()
    }

    /**
     * Getters throw NullPointerException if getOrCreate has not run yet.
     */
    fun getString(key: String, defVal: String): String {
        return preferences!!.getString(key, defVal)!!
    }

    fun getBoolean(key: String, defVal: Boolean): Boolean {
        return preferences!!.getBoolean(key, defVal)
    }

    fun getInt(key: String, defVal: Int): Int {
        return preferences!!.getInt(key, defVal)
    }


    fun loadPrefs() {
        registered = this.getBoolean(registrationKey, false)
        rateusCount = this.getInt(rateusCountKey, 0)
        rateus = this.getBoolean(rateusKey, false)
        fcmToken = this.getString(fcmTokenKey, "")
        firstRun = this.getInt(firstKey,0)
    }

    companion object accessor {
        var prefName = "STATUS"
        var preferences: SharedPreferences? = null
        var editor: SharedPreferences.Editor? = null
        var registrationKey = "RegistrationStatus"
        var registered: Boolean? = null
        var rateusCountKey = "RateusCount"
        var rateusCount = 0
        var rateus: Boolean? = false
        var rateusKey = "isRateus"
        var fcmTokenKey="fcmToken"
        var dateKey="currDate"
        var tokenKey="tokan"
        var firstKey="first"
        var fcmToken: String?=null
        var firstRun=0

        var instance: PrefsManager? = null
        var context: Context? = null

        /**
         * Only the first call uses its context; later calls return the existing instance and
         * ignore the argument.
         */
        fun getOrCreate(context: Context):PrefsManager
        {
            if (instance == null) {
                PrefsManager.context = context
                preferences = PrefsManager.context!!.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                editor = preferences!!.edit()
                instance = PrefsManager()
            }
            return instance!!
        }
    }
}
