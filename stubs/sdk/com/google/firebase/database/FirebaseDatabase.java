// Stand-in for the Firebase Realtime Database SDK's FirebaseDatabase: references point at the
// database URL given by the system property "firebase.database.url" (the backend stand-in's
// REST form, e.g. http://127.0.0.1:8765/db), read when getInstance/getReference is called.
package com.google.firebase.database;

public final class FirebaseDatabase {

    public static final String URL_PROPERTY = "firebase.database.url";

    private static FirebaseDatabase instance;

    private String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        String current = System.getProperty(URL_PROPERTY);
        if (instance == null) {
            instance = new FirebaseDatabase(current);
        } else if (current != null) {
            instance.url = current;
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        String current = System.getProperty(URL_PROPERTY);
        if (current != null) {
            url = current;
        }
        return new DatabaseReference(url, path);
    }
}
