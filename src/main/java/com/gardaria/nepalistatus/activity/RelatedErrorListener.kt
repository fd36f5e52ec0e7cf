/*
 * Receives errors from the related-videos request and ignores them, leaving the related list
 * empty.
 */
package com.gardaria.nepalistatus.activity

import com.android.volley.Response
import com.android.volley.VolleyError

internal class RelatedErrorListener : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {

    }
}
