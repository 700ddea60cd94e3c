// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (not the real library).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    /** Random registration token made once and kept while the process lives. */
    private final String token;

    private FirebaseMessaging() {
        // Made locally; Firebase gets tokens from its servers instead.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        token = sb.toString();
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** An already completed task carrying this process's registration token. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
