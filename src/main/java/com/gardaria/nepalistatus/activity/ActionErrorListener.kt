/*
 * Receives Volley errors for action reports and ignores them, so a failed report has no effect.
 */
package com.gardaria.nepalistatus.activity

import com.android.volley.Response
import com.android.volley.VolleyError

internal class ActionErrorListener : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {
    }
}
