/*
 * A JSON POST request used to report video actions. It keeps the URL and parameter map it was
 * built with, and passes the method, URL, body map and listeners to JsonObjectRequest.
 */
package com.gardaria.nepalistatus.activity

import com.android.volley.Response
import com.gardaria.nepalistatus.utils.JsonObjectRequest

import java.util.HashMap

import org.json.JSONObject

internal class ActionRequest(private val capturedUrl: String, private val capturedParams: HashMap<String, String>?, httpMethod: Int, url: String, paramMap: Map<String, String>, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener)
    : JsonObjectRequest(httpMethod, url, paramMap, responseListener, errorListener)
