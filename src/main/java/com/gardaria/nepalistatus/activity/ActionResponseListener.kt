/*
 * Receives server replies to action reports and discards them, so nothing changes on the screen.
 */
package com.gardaria.nepalistatus.activity

import com.android.volley.Response

import org.json.JSONObject

internal class ActionResponseListener : Response.Listener<JSONObject> {

    override fun onResponse(jsonObject: JSONObject) {}
}
