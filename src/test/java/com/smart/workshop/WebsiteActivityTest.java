package com.smart.workshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.*;
import android.net.http.*;
import android.os.*;
import android.provider.*;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;
import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.manager.SharedPreferenceManager;
import com.smart.workshop.util.Common;
import java.io.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WebsiteActivityTest {
    private static final String HOST = "https://www.garage-portal.example/", PAGE = HOST + "app/page",
            MEET = "https://livemeeting.xyz/room/1", DL = "/Download/SmartWorkshop/";
    private final Application app = RuntimeEnvironment.getApplication();
    private WebsiteActivity act;
    private WebView wv;
    private static final int YES = android.R.id.button1, NO = android.R.id.button2;

    private void start(Intent in, Login login) {
        AppGlobal.setLoginResponse(login);
        Settings.Secure.putString(app.getContentResolver(), "android_id", "dev1");
        act = Robolectric.buildActivity(WebsiteActivity.class, in).setup().get();
        wv = act.findViewById(R.id.webview);
    }

    private void start(String action) { start(new Intent(action), LaunchTest.login(7, "key")); }
    private ShadowWebView sw() { return shadowOf(wv); }
    private String loaded() { return sw().getLastLoadedUrl(); }
    private String s(int id) { return app.getString(id); }
    private String url(int id) { return String.format(s(id), 7, "dev1", "key"); }

    private Intent next() {
        var i = shadowOf(act).getNextStartedActivity();
        return i != null && (i.getAction() + "").endsWith("PERMISSIONS") ? next() : i;
    }

    private Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    private String dialogText() { return ((TextView) dialog().findViewById(android.R.id.message)).getText() + ""; }
    private void click(int button) { dialog().findViewById(button).performClick(); ShadowLooper.idleMainLooper(); }
    private ShadowDownloadManager dm() { return shadowOf((DownloadManager) app.getSystemService("download")); }
    private String dest() { return shadowOf(dm().getRequest(0)).getDestination().getPath(); }

    private static File jpeg(File f) throws IOException {
        try (var o = new FileOutputStream(f)) { Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, o); }
        return f;
    }

    /** Job 6: logged in, logged out, offline; the wheel hides at 100 %. */
    @Test
    public void portalLoadsPageForLoginState() {
        start(null);
        assertEquals(url(R.string.website_url), loaded());
        var wheel = act.findViewById(R.id.pwWebsite);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        sw().getWebChromeClient().onProgressChanged(wv, 100);
        assertEquals(View.GONE, wheel.getVisibility());
        start(new Intent(), null);
        assertEquals(s(R.string.signin_url_1), loaded());
        shadowOf(((ConnectivityManager) app.getSystemService("connectivity")).getActiveNetworkInfo())
                .setConnectionStatus(false);
        start(null);
        assertEquals(View.VISIBLE, act.findViewById(R.id.rlErrorMessage).getVisibility());
        assertNull(loaded());
    }

    /** Jobs 4, 5, 14: forgot password, menu page and its sign-in button, notifications. */
    @Test
    public void intentActionsPickPage() {
        start(s(R.string.action_forgot_password));
        assertEquals(s(R.string.forgot_password_url), loaded());
        start(s(R.string.action_notification));
        assertEquals(url(R.string.notification_page_url), loaded());
        start(new Intent(s(R.string.action_menu_item)).putExtra("URL", PAGE), null);
        assertEquals(PAGE, loaded());
        var signIn = act.findViewById(R.id.btn_signup);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(act.isFinishing());
    }

    /** Job 7: logout or sign-in page: login cleared, LoginActivity on a new task. */
    @Test
    public void logoutPageClearsLogin() {
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        for (int page : new int[]{R.string.logout_url_1, R.string.signin_url_2, R.string.home_page_url}) {
            var prefs = new SharedPreferenceManager(app);
            prefs.saveLoginResponse(LaunchTest.login(7, "key"));
            start(null);
            sw().getWebViewClient().onPageStarted(wv, s(page) + "?x", null);
            var login = next();
            boolean out = page != R.string.home_page_url;
            assertEquals(out, AppGlobal.getLoginResponse().getUser() == null);
            assertEquals(out, prefs.getLoginResponse() == null);
            assertEquals(out, act.isFinishing());
            assertEquals(out, login != null);
            if (out) {
                assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
                assertEquals(task, login.getFlags() & task);
            }
        }
    }

    /** Job 8: portal page: confirm dialog (No stays, Yes exits); elsewhere WebView goes back. */
    @Test
    public void backConfirmsOnPortalElseGoesBack() {
        start(null);
        sw().getWebViewClient().onPageStarted(wv, s(R.string.home_page_url), null);
        act.onBackPressed();
        assertEquals(s(R.string.confirm_exit_text), dialogText());
        click(NO);
        assertFalse(act.isFinishing());
        act.onBackPressed();
        click(YES);
        assertTrue(act.isFinishing());
        start(null);
        sw().getWebViewClient().onPageStarted(wv, "https://other.example/x", null);
        sw().setCanGoBack(true);
        var dialogs = ShadowDialog.getShownDialogs().size();
        act.onBackPressed();
        assertEquals(1, sw().getGoBackInvocations());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Job 9: a document link downloads into Downloads/SmartWorkshop; a page link does not. */
    @Test
    public void documentLinkDownloads() throws Exception {
        start(null);
        var client = sw().getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(wv, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(wv, HOST + "f/report.pdf"));
        LaunchTest.waitFor(() -> ShadowToast.showedToast(s(R.string.downloading_file_toast)));
        assertEquals(1, dm().getRequestCount());
        assertTrue(dest().endsWith(DL + "report.pdf"));
    }

    /** Job 9: the download listener downloads into Downloads/SmartWorkshop. */
    @Test
    public void downloadListenerDownloads() {
        start(null);
        sw().getDownloadListener().onDownloadStart(HOST + "f/a.csv", "UA", null, "text/csv", 10);
        assertEquals(1, dm().getRequestCount());
        assertTrue(ShadowToast.showedToast(s(R.string.downloading_file_toast)));
        assertTrue(dest().endsWith(DL + "a.csv"));
    }

    /** Job 10: chooser with camera and video; photo, picked file, cancel reach the page. */
    @Test
    public void fileChooserReturnsChosenFile() throws Exception {
        start(null);
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        var chrome = sw().getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(wv, cb, null));
        var res = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(2, res.requestCode);
        var initial = res.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        var photo = (Intent) initial[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        Uri out = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.smart.workshop.provider", out.getAuthority());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) initial[1]).getAction());
        jpeg(new File(act.msCurrentPhotoPath));
        act.onActivityResult(2, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got.get(0));
        chrome.onShowFileChooser(wv, cb, null);
        var picked = jpeg(File.createTempFile("pic", ".jpg", act.getCacheDir()));
        act.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        var copy = new File(got.get(1)[0].getPath());
        assertTrue(copy.getPath().startsWith(Common.getAbsolutePath(act)));
        assertTrue(copy.length() > 0);
        chrome.onShowFileChooser(wv, cb, null);
        act.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertNull(got.get(2));
    }

    /** Job 11: meeting link opens in Chrome, else a dialog offers to install it. */
    @Test
    public void liveMeetingOpensChromeOrOffersInstall() {
        start(null);
        var client = sw().getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(wv, MEET));
        assertNull(next());
        assertEquals(s(R.string.chrome_not_installed), dialogText());
        click(YES);
        assertEquals(Uri.parse("market://details?id=com.android.chrome"), next().getData());
        var chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).installPackage(chrome);
        var dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(client.shouldOverrideUrlLoading(wv, MEET));
        var view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.android.chrome", view.getPackage());
        assertEquals(Uri.parse(MEET), view.getData());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Implements(WebView.class)
    public static class HandlerWebView extends ShadowWebView {
        @Implementation protected Handler getHandler() { return new Handler(Looper.getMainLooper()); }
    }

    private Message window(String link) {
        sw().setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        return Message.obtain(new Handler(Looper.getMainLooper()), 1, wv.new WebViewTransport());
    }

    /** Job 12: new window: a document link downloads, others load in the main view. */
    @Test
    @Config(shadows = HandlerWebView.class)
    public void newWindowDownloadsOrLoadsInMainView() throws Exception {
        start(null);
        var chrome = sw().getWebChromeClient();
        assertTrue(chrome.onCreateWindow(wv, false, true, window(HOST + "f/a.zip")));
        LaunchTest.waitFor(() -> dm().getRequestCount() == 1);
        var msg = window(PAGE);
        assertTrue(chrome.onCreateWindow(wv, false, true, msg));
        var child = ((WebView.WebViewTransport) msg.obj).getWebView();
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, PAGE + "/2"));
        assertEquals(PAGE + "/2", loaded());
    }

    /** Job 13: SSL error dialog; continue proceeds, cancel cancels. */
    @Test
    public void sslErrorAsksUser() {
        start(null);
        var error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "", ""), PAGE);
        for (int button : new int[]{YES, NO}) {
            var calls = new StringBuilder();
            sw().getWebViewClient().onReceivedSslError(wv, new SslErrorHandler() {
                @Override public void proceed() { calls.append("p"); }
                @Override public void cancel() { calls.append("c"); }
            }, error);
            assertTrue(dialogText().contains("not trusted"));
            click(button);
            assertEquals(button == YES ? "p" : "c", calls.toString());
        }
    }

    /** Job 16: camera and storage asked at start; once granted the page reloads. */
    @Test
    public void permissionsAskedThenReload() {
        start(null);
        var asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains("android.permission.CAMERA"));
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
        shadowOf(app).grantPermissions(perms);
        var reloads = sw().getReloadInvocations();
        act.onRequestPermissionsResult(102, perms, new int[]{0, 0});
        assertEquals(reloads + 1, sw().getReloadInvocations());
    }
}
