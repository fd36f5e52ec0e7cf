// Stand-in for the Firebase Realtime Database SDK's DatabaseReference: a single-value read GETs
// <database url>/<path>.json on a background thread, turns the JSON into the SDK's value types
// (Map -> HashMap, List, String, Long, Double, Boolean, null) and calls the listener on the main
// thread: onDataChange with the value, or onCancelled on any failure.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final String databaseUrl;
    private final String path;

    DatabaseReference(String databaseUrl, String path) {
        this.databaseUrl = databaseUrl;
        this.path = path == null ? "" : path;
    }

    /**
     * Here each read is one REST GET of the path's .json form on a new thread, and any failure, an
     * unreachable server or a non-200 reply included, reaches onCancelled. The real SDK reads over
     * its own kept connection and calls onCancelled when the server refuses the read; while
     * offline it waits or answers from its cache instead.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    value = toSdkValue(new JSONTokener(fetch()).nextValue());
                } catch (Exception e) {
                    final DatabaseError error = new DatabaseError(
                            "Read of '" + path + "' failed: " + e);
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(error);
                        }
                    });
                    return;
                }
                final DataSnapshot snapshot = new DataSnapshot(value);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataChange(snapshot);
                    }
                });
            }
        }, "firebase-stand-in-read");
        reader.setDaemon(true);
        reader.start();
    }

    private static void deliver(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private String fetch() throws Exception {
        if (databaseUrl == null || databaseUrl.isEmpty()) {
            throw new IllegalStateException("system property "
                    + FirebaseDatabase.URL_PROPERTY + " is not set");
        }
        String base = databaseUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + p + ".json").openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    /** JSON value -> what the SDK's DataSnapshot.getValue() gives. */
    static Object toSdkValue(Object json) throws Exception {
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object v = toSdkValue(obj.get(key));
                if (v != null) {
                    map.put(key, v);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                list.add(toSdkValue(arr.get(i)));
            }
            return list;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof Short
                || json instanceof Byte) {
            return ((Number) json).longValue();
        }
        if (json instanceof Number) {
            return ((Number) json).doubleValue();
        }
        return json; // String or Boolean
    }
}
