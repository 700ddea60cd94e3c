/*
 * Robolectric tests for WebsiteActivity, the screen around a WebView. They check which page loads
 * for each login state and intent action, how logout pages are spotted, and back handling. They
 * also cover downloads, the file chooser with image scaling, meeting links, new windows, SSL
 * errors and the reload after permissions are granted. start stores a login in AppGlobal, sets
 * android_id to dev1 so that URLs carrying the device id are predictable, and builds a resumed
 * activity, keeping it and its WebView in the fields that every helper reads. Tests drive pages by
 * calling the WebViewClient and WebChromeClient the activity installed, taken from the
 * ShadowWebView. They then check loaded URLs, started intents, dialogs, toasts and DownloadManager
 * requests.
 */
package com.smart.workshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.manager.SharedPreferenceManager;
import com.smart.workshop.util.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 4 to 16 as far as the portal screen takes part in them. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteActivityTest {

    private static final String PORTAL_URL = "https://www.garage-portal.example/";
    private static final String PAGE_URL = PORTAL_URL + "app/page";
    private static final String MEETING_URL = "https://livemeeting.xyz/room/1";
    /**
     * The tests expect every download path to end in this folder plus the file name.
     */
    private static final String DOWNLOAD_FOLDER = "/Download/SmartWorkshop/";
    /**
     * The positive and negative buttons of an AlertDialog, pressed by their view ids.
     */
    private static final int YES_BUTTON = android.R.id.button1;
    private static final int NO_BUTTON = android.R.id.button2;

    /**
     * Each new test gets a fresh application from Robolectric, so settings, notifications and
     * network state written here do not carry over into the next test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private WebsiteActivity activity;
    private WebView webView;

    private void start(Intent intent, Login login) {
        AppGlobal.setLoginResponse(login);
        // Written before each build, so the device id the activity reads is dev1, the value
        // loggedInUrl expects.
        Settings.Secure.putString(application.getContentResolver(), "android_id", "dev1");
        activity = Robolectric.buildActivity(WebsiteActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webview);
    }

    private void start(String action) {
        // The default login is entity 7 with key key; a null action gives an intent with no
        // action, which is the plain portal case.
        start(new Intent(action), LaunchTest.login(7, "key"));
    }

    private ShadowWebView shadowWebView() {
        return shadowOf(webView);
    }

    private String loadedUrl() {
        return shadowWebView().getLastLoadedUrl();
    }

    private String string(int id) {
        return application.getString(id);
    }

    private String loggedInUrl(int id) {
        // Fills a format resource with entity 7, device id dev1 and key key, matching what start
        // sets up.
        return String.format(string(id), 7, "dev1", "key");
    }

    /** The next activity started, past the permission requests. */
    private Intent nextStartedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Permission requests show up as started intents whose action ends in PERMISSIONS and are
        // skipped recursively; a missing action becomes the text null through String.valueOf and
        // never matches, and a null intent ends the recursion.
        boolean permissions = intent != null && String.valueOf(intent.getAction()).endsWith("PERMISSIONS");
        return permissions ? nextStartedActivity() : intent;
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the standard message view, so it works for the latest dialog built with a message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void click(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Idling runs what the click posts, so the dialog's effect can be seen right after.
        ShadowLooper.idleMainLooper();
    }

    private ShadowDownloadManager downloadManager() {
        // Looked up by the platform's download service name.
        return shadowOf((DownloadManager) application.getSystemService("download"));
    }

    private String downloadDestination() {
        // The destination of the first queued request; callers check the request count before they
        // read it.
        return shadowOf(downloadManager().getRequest(0)).getDestination().getPath();
    }

    private static File writeImage(File file, int width, int height, Bitmap.CompressFormat format)
            throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Compresses a blank ARGB bitmap at quality 90, giving a real image file of the chosen
            // size and format.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, stream);
        }
        return file;
    }

    private static BitmapFactory.Options imageBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds and MIME type are decoded, with no pixels, which is all the asserts
        // need.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /** Job 6: logged in, logged out, offline; the wheel hides at 100 %. */
    @Test
    public void portalLoadsPageForLoginState() {
        start(null);
        // Logged in with no action: the logged-in portal URL, with the progress wheel shown until
        // progress reaches 100.
        assertEquals(loggedInUrl(R.string.website_url), loadedUrl());
        View wheel = activity.findViewById(R.id.pwWebsite);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        shadowWebView().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, wheel.getVisibility());
        // A plain intent with no login loads the first sign-in page.
        start(new Intent(), null);
        assertEquals(string(R.string.signin_url_1), loadedUrl());
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService("connectivity");
        // With the active network marked as disconnected, the third start shows the error layout,
        // hides the sign-up button and loads nothing, so loadedUrl is null.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(false);
        start(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlErrorMessage).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_signup).getVisibility());
        assertNull(loadedUrl());
    }

    /** Jobs 4, 5, 14: forgot password, menu page and its sign-in button, notifications. */
    @Test
    public void intentActionsPickPage() {
        start(string(R.string.action_forgot_password));
        // Each action picks its page: forgot password uses the plain resource URL, while
        // notifications use the logged-in format.
        assertEquals(string(R.string.forgot_password_url), loadedUrl());
        start(string(R.string.action_notification));
        assertEquals(loggedInUrl(R.string.notification_page_url), loadedUrl());
        // The menu action loads exactly the URL extra and, with no login, shows the sign-in
        // button, which opens LoginActivity and finishes the portal.
        start(new Intent(string(R.string.action_menu_item)).putExtra("URL", PAGE_URL), null);
        assertEquals(PAGE_URL, loadedUrl());
        View signIn = activity.findViewById(R.id.btn_signup);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Job 7: logout or sign-in page: login cleared, LoginActivity on a new task. */
    @Test
    public void logoutPageClearsLogin() {
        // Only these two flags are compared, with any other flags the activity adds masked out.
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The logout page and the second sign-in page must log the user out; the home page is the
        // control case and must leave everything as it was.
        for (int page : new int[]{R.string.logout_url_1, R.string.signin_url_2, R.string.home_page_url}) {
            SharedPreferenceManager preferences = new SharedPreferenceManager(application);
            // Saved before each start, so every round also checks that a logout clears the
            // persisted copy.
            preferences.saveLoginResponse(LaunchTest.login(7, "key"));
            start(null);
            // A query string is added, so the page has to be recognised even with text after its
            // base URL.
            shadowWebView().getWebViewClient().onPageStarted(webView, string(page) + "?x", null);
            Intent login = nextStartedActivity();
            boolean loggedOut = page != R.string.home_page_url;
            // After a logout AppGlobal still holds a Login but one with no user; had it held null
            // this line would throw instead.
            assertEquals(loggedOut, AppGlobal.getLoginResponse().getUser() == null);
            assertEquals(loggedOut, preferences.getLoginResponse() == null);
            assertEquals(loggedOut, activity.isFinishing());
            assertEquals(loggedOut, login != null);
            if (loggedOut) {
                assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
                assertEquals(taskFlags, login.getFlags() & taskFlags);
            }
        }
    }

    /** Job 8: portal page: confirm dialog (No stays, Yes exits); elsewhere WebView goes back, or the screen closes. */
    @Test
    public void backConfirmsOnPortalElseGoesBack() {
        start(null);
        // The home page counts as the portal page, where back asks before exiting.
        shadowWebView().getWebViewClient().onPageStarted(webView, string(R.string.home_page_url), null);
        activity.onBackPressed();
        assertEquals(string(R.string.confirm_exit_text), dialogText());
        // No keeps the screen open; a second back shows the dialog again, and Yes finishes the
        // screen.
        click(NO_BUTTON);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(YES_BUTTON);
        assertTrue(activity.isFinishing());
        start(null);
        shadowWebView().getWebViewClient().onPageStarted(webView, "https://other.example/x", null);
        shadowWebView().setCanGoBack(true);
        // The dialog count before back, to show that going back inside the WebView opens no
        // dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.onBackPressed();
        assertEquals(1, shadowWebView().getGoBackInvocations());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // With no history left, back closes the screen without asking.
        shadowWebView().setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Job 9: a document link downloads into Downloads/SmartWorkshop; a page link does not. */
    @Test
    public void documentLinkDownloads() throws Exception {
        start(null);
        WebViewClient client = shadowWebView().getWebViewClient();
        // An ordinary page returns false, so the WebView loads it itself; the PDF link returns
        // true and is taken over as a download.
        assertFalse(client.shouldOverrideUrlLoading(webView, PAGE_URL));
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL_URL + "f/report.pdf"));
        // The toast is awaited because the download may be queued after shouldOverrideUrlLoading
        // has returned.
        LaunchTest.waitFor(() -> ShadowToast.showedToast(string(R.string.downloading_file_toast)));
        assertEquals(1, downloadManager().getRequestCount());
        // The file name is the last segment of the link, here report.pdf.
        assertTrue(downloadDestination().endsWith(DOWNLOAD_FOLDER + "report.pdf"));
    }

    /** Job 9: the download listener downloads into Downloads/SmartWorkshop. */
    @Test
    public void downloadListenerDownloads() {
        start(null);
        // Arguments are URL, user agent, no content disposition, MIME type and length; the saved
        // name still comes from the URL, a.csv.
        shadowWebView().getDownloadListener().onDownloadStart(PORTAL_URL + "f/a.csv", "UA", null, "text/csv", 10);
        assertEquals(1, downloadManager().getRequestCount());
        assertTrue(ShadowToast.showedToast(string(R.string.downloading_file_toast)));
        assertTrue(downloadDestination().endsWith(DOWNLOAD_FOLDER + "a.csv"));
    }

    /** Job 10: chooser with camera and video; a photo comes back scaled, a picked PNG stays PNG, cancel gives null. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fileChooserReturnsChosenFile() throws Exception {
        // Native graphics mode makes Bitmap compress and BitmapFactory decode real images, which
        // the size and MIME checks rely on.
        start(null);
        List<Uri[]> receivedUris = new ArrayList<>();
        ValueCallback<Uri[]> callback = receivedUris::add;
        WebChromeClient chrome = shadowWebView().getWebChromeClient();
        // Returning true means the activity has taken the callback and will answer it from
        // onActivityResult.
        assertTrue(chrome.onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 is the code the later onActivityResult calls pass back.
        assertEquals(2, chooser.requestCode);
        // The chooser's extra choices, in order: photo capture first, then video capture.
        Parcelable[] initialIntents = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent takePhoto = (Intent) initialIntents[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, takePhoto.getAction());
        Uri photoUri = takePhoto.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output is a content URI under the app's provider authority.
        assertEquals("com.smart.workshop.provider", photoUri.getAuthority());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) initialIntents[1]).getAction());
        // Acts as the camera by writing a 2000x1500 JPEG to msCurrentPhotoPath, the file behind
        // photoUri, then reports RESULT_OK with no data intent.
        File photo = writeImage(new File(activity.msCurrentPhotoPath), 2000, 1500, Bitmap.CompressFormat.JPEG);
        activity.onActivityResult(2, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photoUri}, receivedUris.get(0));
        BitmapFactory.Options photoBounds = imageBounds(photo);
        // 2000x1500 comes back as 1280x960, scaled by 0.64 with the same 4:3 ratio, and is still a
        // JPEG.
        assertEquals(1280, photoBounds.outWidth);
        assertEquals(960, photoBounds.outHeight);
        assertEquals("image/jpeg", photoBounds.outMimeType);
        chrome.onShowFileChooser(webView, callback, null);
        File picked = File.createTempFile("pic", ".png", activity.getCacheDir());
        writeImage(picked, 8, 8, Bitmap.CompressFormat.PNG);
        // A picked file arrives as the intent's data; the callback receives a copy under
        // Common.getAbsolutePath, and a PNG stays a PNG.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File copy = new File(receivedUris.get(1)[0].getPath());
        assertTrue(copy.getPath().startsWith(Common.getAbsolutePath(activity)));
        assertEquals("image/png", imageBounds(copy).outMimeType);
        chrome.onShowFileChooser(webView, callback, null);
        // Cancel gives the callback null, which the list stores as a null element.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertNull(receivedUris.get(2));
    }

    /** Job 11: meeting link opens in Chrome, else a dialog offers to install it. */
    @Test
    public void liveMeetingOpensChromeOrOffersInstall() {
        start(null);
        WebViewClient client = shadowWebView().getWebViewClient();
        // The meeting link returns true in both cases; while the browser package is missing no
        // activity starts, and only a dialog appears.
        assertTrue(client.shouldOverrideUrlLoading(webView, MEETING_URL));
        assertNull(nextStartedActivity());
        assertEquals(string(R.string.chrome_not_installed), dialogText());
        click(YES_BUTTON);
        // Yes opens the store page for that browser package.
        assertEquals(Uri.parse("market://details?id=com.android.chrome"), nextStartedActivity().getData());
        PackageInfo chromePackage = new PackageInfo();
        chromePackage.packageName = "com.android.chrome";
        // Once the package is installed in the shadow PackageManager, the same link becomes an
        // explicit ACTION_VIEW for that package, and no new dialog appears.
        shadowOf(application.getPackageManager()).installPackage(chromePackage);
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(client.shouldOverrideUrlLoading(webView, MEETING_URL));
        Intent view = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.android.chrome", view.getPackage());
        assertEquals(Uri.parse(MEETING_URL), view.getData());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** A device's WebView hands out the UI thread's handler; Robolectric's returns null. */
    @Implements(WebView.class)
    public static class HandlerWebView extends ShadowWebView {
        @Implementation
        protected Handler getHandler() {
            // A handler on the main looper, so anything posted to the WebView's handler runs when
            // the test idles or waits on that looper.
            return new Handler(Looper.getMainLooper());
        }
    }

    private Message newWindowMessage(String link) {
        // The hit-test result carries the link that the new window was opened for.
        shadowWebView().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        // Targets the main looper and carries a WebViewTransport in obj, through which
        // onCreateWindow hands back the child WebView.
        return Message.obtain(new Handler(Looper.getMainLooper()), 1, webView.new WebViewTransport());
    }

    /** Job 12: new window: a document link downloads, others load in the main view. */
    @Test
    @Config(shadows = HandlerWebView.class)
    public void newWindowDownloadsOrLoadsInMainView() throws Exception {
        start(null);
        WebChromeClient chrome = shadowWebView().getWebChromeClient();
        assertTrue(chrome.onCreateWindow(webView, false, true, newWindowMessage(PORTAL_URL + "f/a.zip")));
        // The zip link must queue exactly one download; the count is awaited because it changes
        // only after the main looper has run.
        LaunchTest.waitFor(() -> downloadManager().getRequestCount() == 1);
        Message message = newWindowMessage(PAGE_URL);
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        WebView child = ((WebView.WebViewTransport) message.obj).getWebView();
        // The child's client returns true for its next navigation and loads it in the main
        // WebView, so the main view's last loaded URL is the child's target.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, PAGE_URL + "/2"));
        assertEquals(PAGE_URL + "/2", loadedUrl());
    }

    /** Job 13: SSL error dialog; continue proceeds, cancel cancels. */
    @Test
    public void sslErrorAsksUser() {
        start(null);
        // An untrusted-certificate error; the dialog text is only checked for the words not
        // trusted.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "", ""), PAGE_URL);
        for (int button : new int[]{YES_BUTTON, NO_BUTTON}) {
            StringBuilder calls = new StringBuilder();
            // A fresh handler in each round records whether the dialog button called proceed or
            // cancel, and the record must hold exactly one call.
            shadowWebView().getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
                @Override
                public void proceed() {
                    calls.append("proceed");
                }

                @Override
                public void cancel() {
                    calls.append("cancel");
                }
            }, error);
            assertTrue(dialogText().contains("not trusted"));
            click(button);
            assertEquals(button == YES_BUTTON ? "proceed" : "cancel", calls.toString());
        }
    }

    /** Job 16: camera and storage asked at start; once granted the page reloads. */
    @Test
    public void permissionsAskedThenReload() {
        start(null);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request made at start uses request code 102 and includes the camera.
        assertEquals(102, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains("android.permission.CAMERA"));
        String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        // Granted on the application shadow before the result, so the activity's own check sees
        // them as held.
        shadowOf(application).grantPermissions(permissions);
        int reloads = shadowWebView().getReloadInvocations();
        // Both results are 0, which is PERMISSION_GRANTED, and together they must cause exactly
        // one reload.
        activity.onRequestPermissionsResult(102, permissions, new int[]{0, 0});
        assertEquals(reloads + 1, shadowWebView().getReloadInvocations());
    }
}
