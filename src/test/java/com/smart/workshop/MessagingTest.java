/*
 * Robolectric tests for MyFirebaseMessagingService. Each incoming message becomes its own
 * notification, and tapping one opens WebsiteActivity on the notification page for the stored
 * login. A new token is sent to PortalApiServer only while a login is held. The service is created
 * with Robolectric.setupService and its callbacks are called directly. Notifications are checked
 * through the shadow NotificationManager, and the token upload is awaited with LaunchTest.waitFor
 * because it arrives asynchronously.
 */
package com.smart.workshop;

import static com.smart.workshop.LaunchTest.login;
import static com.smart.workshop.LaunchTest.signUp;
import static com.smart.workshop.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.smart.workshop.services.MyFirebaseMessagingService;
import com.smart.workshop.stubs.PortalApiServer;
import com.smart.workshop.util.Common;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 14 and 15: a push shows a notification that opens the portal; a new token reaches the API. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void pushShowsNotificationThatOpensNotificationPage() throws Exception {
        // This login supplies entity id 4 and key k4, which the notification page URL must carry.
        AppGlobal.setLoginResponse(login(4, "k4"));
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "Job card", "message", "Car ready")));
        service.onMessageReceived(new RemoteMessage("sender", Map.of("title", "Invoice", "message", "Paid")));
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager manager =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Two messages leave two notifications, so the second did not replace the first.
        assertEquals(2, manager.size());
        Notification notification = manager.getAllNotifications().get(0);
        assertEquals("Job card", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Car ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());

        // Both content intents are sent; the notification count checked at the end drops to 0 only
        // after these taps and the WebsiteActivity setup, so together they clear every
        // notification and not just the tapped one.
        notification.contentIntent.send();
        manager.getAllNotifications().get(1).contentIntent.send();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(app.getString(R.string.action_notification), tap.getAction());
        WebsiteActivity website = Robolectric.buildActivity(WebsiteActivity.class, tap).setup().get();
        // The expected page fills the notification URL format with entity id 4, the device id from
        // Common.getDeviceIMEI and key k4, in that order.
        assertEquals(String.format(app.getString(R.string.notification_page_url), 4, Common.getDeviceIMEI(website), "k4"),
                shadowOf((WebView) website.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(0, manager.size());
    }

    @Test
    public void newTokenReachesServerOnlyWhenLoggedIn() throws Exception {
        int entityId = signUp("5552001", "secret");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        AppGlobal.setLoginResponse(null);
        // Sent while logged out; finding only the logged-in token stored for the entity shows this
        // one never reached it.
        service.onNewToken("token-logged-out");
        AppGlobal.setLoginResponse(login(entityId, "key"));
        service.onNewToken("token-logged-in");
        // The token is stored by the server asynchronously, so the test waits until some token
        // exists for the entity before checking which one it is.
        waitFor(() -> PortalApiServer.tokenOf(entityId) != null);
        assertEquals("token-logged-in", PortalApiServer.tokenOf(entityId));
    }
}
