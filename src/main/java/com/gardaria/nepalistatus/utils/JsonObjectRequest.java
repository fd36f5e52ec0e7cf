package com.gardaria.nepalistatus.utils;

import com.b.a.k;
import com.b.a.m;
import com.b.a.n;
import com.b.a.p;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends n<JSONObject> {

    private p.b_2<JSONObject> listener;
    private Map<String, String> headers;

    public JsonObjectRequest(int method, String url, Map<String, String> headers, p.b_2<JSONObject> listener,
                             p.a_2 errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.headers = headers;
        a(Boolean.TRUE.booleanValue());
    }

    @Override
    protected Map<String, String> l() throws com.b.a.a_2 {
        // Returns the constructor's map itself, not a copy, so later caller changes show here and
        // null stays null.
        return headers;
    }

    @Override
    protected p<JSONObject> a(k response) {
        try {
            // Neither a bad charset nor malformed JSON escapes this method; each exception is
            // caught below, wrapped and returned as a result.
            String jsonString = new String(response.b, com.b.a.a.g.a(response.c));
            return p.a(new JSONObject(jsonString), com.b.a.a.g.a(response));
        } catch (UnsupportedEncodingException e) {
            return p.a(new m(e));
        } catch (JSONException je) {
            return p.a(new m(je));
        }
    }

    @Override
    protected void a(JSONObject response) {
        listener.a(response);
    }
}
