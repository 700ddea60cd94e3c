// Stand-in for Firebase's com.google.firebase.FirebaseApp (not the real library): only what the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    /** Returns the one instance, created on the first call; the stand-in needs nothing from the context. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
