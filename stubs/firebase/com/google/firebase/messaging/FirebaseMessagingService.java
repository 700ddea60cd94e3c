// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (not the real library).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each received message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when a new registration token is issued; does nothing unless overridden. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
