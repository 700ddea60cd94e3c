/*
 * Handles Firebase Cloud Messaging events: each incoming message is logged and turned into a
 * system notification built from the "title" and "message" entries of its data map, and each new
 * token is posted to the backend. Tapping a notification opens WebsiteActivity. The PendingIntent
 * request code and the notification id each come from NotificationID. The token is uploaded only
 * when AppGlobal holds a login whose user has a positive entity id, and the result of that upload
 * is only logged.
 */
package com.smart.workshop.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.smart.workshop.AppGlobal;
import com.smart.workshop.R;
import com.smart.workshop.WebsiteActivity;
import com.smart.workshop.api.ApiService;
import com.smart.workshop.api.model.requests.UpdateToken;
import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.api.model.responses.User;
import com.smart.workshop.util.Common;
import com.smart.workshop.util.NotificationID;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Group key shared by every notification this service posts, so the system can bundle them
     * together.
     */
    private static final String GROUP_KEY_NOTIFICATIONS = "SmartWorkshop_notifications";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // scheduleJob only logs, so a non-empty payload adds a log line and nothing else; the
            // notification below is what the user sees.
            scheduleJob();

        }

        // Show a notification built from the data payload.
        if (remoteMessage.getData() != null) {
            // The notification is built even when the data map is empty; missing keys then give a
            // null title and text.
            sendNotification(remoteMessage);
        }

    }

    /**
     * Called when a new FCM token is issued; sends it to the server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken: " + token);
        // Registration runs before the superclass call and does nothing when no user is logged in,
        // so a token issued before login is not sent from here.
        sendRegistrationToServer(token);
        super.onNewToken(token);
    }

    private void sendRegistrationToServer(String token) {
        String baseUrl = "https://service-host.example/api/";
        String imei = null;
        // Device type is always sent as 1, and the entity id stays 0 unless a logged-in user
        // supplies one.
        int deviceType = 1;
        int entityId = 0;

        Login loginResponse = AppGlobal.getLoginResponse();
        if(loginResponse != null) {
            User user = loginResponse.getUser();
            if(user != null) {
                entityId = user.getEntityId();
            }
        }

        // A zero or negative entity id means no logged-in user with an id, so no request is made
        // and the IMEI is never read.
        if(entityId > 0) {
            imei = Common.getDeviceIMEI(this);

            // Log and call the webserver API with the token
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // A new Retrofit client with Gson conversion is built on every registration; the
            // request carries the IMEI, device type, entity id and FCM token.
            UpdateToken requestToken = new UpdateToken();
            requestToken.setDeviceId(imei);
            requestToken.setDeviceType(deviceType);
            requestToken.setEntityId(entityId);
            requestToken.setNotificationToken(token);

            //call the service
            ApiService service = retrofit.create(ApiService.class);
            Call<com.smart.workshop.api.model.responses.UpdateToken> call = service.updateDeviceToken(requestToken);
            // enqueue runs the request off the calling thread and hands the outcome to these
            // callbacks; neither callback retries, so a failed upload is only logged.
            call.enqueue(new Callback<com.smart.workshop.api.model.responses.UpdateToken>() {
                @Override
                public void onResponse(Call<com.smart.workshop.api.model.responses.UpdateToken> call, Response<com.smart.workshop.api.model.responses.UpdateToken> response) {
                    // On an error response Retrofit gives a null body, which Gson writes as the
                    // text null.
                    Log.d(TAG, new Gson().toJson(response.body()));

                    if (response.isSuccessful()) {
                        Log.d(TAG, "Notification stored on the server.");
                    }
                }

                @Override
                public void onFailure(Call<com.smart.workshop.api.model.responses.UpdateToken> call, Throwable t) {
                    Log.d(TAG, "Failure updating token on the server.");
                }
            });
        }
    }

    /**
     * Placeholder for scheduling work; only logs.
     */
    private void scheduleJob() {
        Log.d(TAG, "scheduleJob is done.");
    }

    /**
     * Placeholder for short-lived work; only logs.
     */
    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a title notification containing the received FCM message.
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        Map<String,String> notificationData = remoteMessage.getData();

        Log.d(TAG, "Notification Title: " + notificationData.get("title"));
        Log.d(TAG, "Notification Body: " + notificationData.get("message"));

        // CLEAR_TOP finishes any activities stacked above an existing WebsiteActivity in the task
        // instead of piling a new one on top of them.
        Intent intent = new Intent(this, WebsiteActivity.class);
        intent.setAction(getString(R.string.action_notification));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A request code of its own gives each notification its own PendingIntent, which ONE_SHOT
        // lets fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NotificationID.getID(), intent,
                PendingIntent.FLAG_ONE_SHOT);
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration pattern {1000, 1000} waits one second and then vibrates for one second.
        // Auto-cancel removes the notification when it is tapped, and the group key bundles it
        // with the others.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_notification))
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setContentTitle(notificationData.get("title"))
                        .setContentText(notificationData.get("message"))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationData.get("message")))
                        .setVibrate(new long[]{ 1000, 1000})
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setGroup(GROUP_KEY_NOTIFICATIONS);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posting on Android 8.0 and later needs the channel to exist. Creating it on every
            // message is harmless because recreating an existing channel id does not reset the
            // user's settings for it.
            NotificationChannel channel = new NotificationChannel(channelId,
                                                                "Channel human readable title",
                                                                NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The notification id comes from a second NotificationID.getID() call, separate from the
        // one used as the PendingIntent request code above.
        int notificationId = NotificationID.getID();
        Log.d(TAG, "Notification Id: " + notificationId);
        // Posting under an id that is already shown replaces that notification instead of adding a
        // new one.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }
}
