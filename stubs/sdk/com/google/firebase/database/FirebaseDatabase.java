// Stand-in for the Firebase Realtime Database SDK's FirebaseDatabase: references point at the
// database URL given by the system property "firebase.database.url" (the backend stand-in's
// REST form, e.g. http://127.0.0.1:8765/db), read when a reference is made.
package com.google.firebase.database;

public final class FirebaseDatabase {

    public static final String URL_PROPERTY = "firebase.database.url";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Unlike the SDK, invalid path characters pass unchecked.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(System.getProperty(URL_PROPERTY), path);
    }
}
