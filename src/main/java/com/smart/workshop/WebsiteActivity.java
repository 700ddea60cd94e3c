/*
 * Shows a web portal inside a WebView and connects it to device features. onCreate prepares the
 * view, and loadWebView picks a start URL from the stored login response and the launching intent
 * action. loadWebsite then sets up the settings, cookies, page client, download listener and
 * chrome client before loading that URL. Each page start updates the back-button mode
 * (checkConfirmExit) and may end the session (checkLogout). File inputs on the page go through
 * openChooser, and onActivityResult hands the chosen Uri to the callback or JavaScript function
 * that matches the request code. Links to document types are resolved by doHttp on a worker thread
 * and queued in DownloadManager.
 */
package com.smart.workshop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.api.model.responses.User;
import com.smart.workshop.manager.SharedPreferenceManager;
import com.smart.workshop.support.ProgressWheel;
import com.smart.workshop.util.Common;
import com.smart.workshop.util.Log;
import com.smart.workshop.util.PhotoScalerAndSaver;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so the permission library can report grant and
 * denial results for the requests made in checkStorageCameraPermission.
 */
public class WebsiteActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    public final String TAG = "WebsiteActivity";
    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    /**
     * Request code 1 answers the single-Uri callback (moUploadMessage), 1 + 1 answers the
     * Uri-array callback (mFilePathCallback), and the literal 3 is used by the JavaScript picker;
     * onActivityResult branches on these three values.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    private static final boolean kitkat = Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
    private static final int RC_CAMERA_STORAGE = 102;
    private static final int RC_LOCATION = 104;
    /**
     * Written by doHttp on the download thread; it is true only when the last response there was
     * 301, 302 or 303.
     */
    private boolean redirect;
    private int liResponseCode;
    /**
     * Compared with the lower-cased text after the last dot of a URL; a match sends the link to
     * downloadFromURL instead of letting the WebView load it.
     */
    String[] maExtensions = {"pdf", "ppt", "pptx", "doc", "docx", "xls", "xlsx", "txt", "rtf", "csv", "zip", "rar", "sitx", "7z", "gz"};
    private String LoadPdfURL = "http://docs.google.com/gview?embedded=true&url=";
    ProgressBar moProgressBar;
    private long mlDownloadId = -1;
    /**
     * Maps each guessed file name to its download id as text; a second download with the same file
     * name replaces the earlier entry.
     */
    private Map<String, String> moDownloadIds = new HashMap<>();
    /**
     * Pending page callbacks for a file input. Each is answered once in onActivityResult and then
     * set to null, and a new request answers any older one with null first.
     */
    private ValueCallback<Uri> moUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * FileProvider content Uris that the camera and video intents write into; onActivityResult
     * returns one of them when its file is not empty.
     */
    private Uri mCameraPhotoPath;
    /**
     * Absolute paths of the temp files behind those Uris. onActivityResult checks their lengths to
     * tell which capture happened, and msCurrentPhotoPath also becomes the target for the scaled
     * photo.
     */
    String msCurrentPhotoPath, msCurrentVideoPath;
    private Uri moCapturedVideoURI;
    /**
     * Starts true and is recomputed by checkConfirmExit on every page start; it decides whether
     * back asks before exiting or moves back in WebView history.
     */
    private boolean flgConfirmExit = true;
    /**
     * Text passed in by the page through showFilePicker, returned unchanged as the "context" field
     * of the JSON sent to onFileSelectedAndroid.
     */
    String msContext;
    private WebView moWebView;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only when the activity was started with the notification action; it then clears
        // every notification of the app.
        if ((getIntent().getAction() != null) &&
                (getIntent().getAction().equalsIgnoreCase(getString(R.string.action_notification)))) {
            NotificationManager loMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O, so the default channel is created there before
            // cancelling; creating a channel with an existing id does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel loChannel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                loMgr.createNotificationChannel(loChannel);
            }
            loMgr.cancelAll();
        }
        // Paired with moWebView.onPause in onPause, so the WebView's paused work starts again each
        // time the activity returns.
        moWebView.onResume();
    }

    @Override
    protected void onPause() {
        moWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA surface for the window once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Order matters: initializeComponents assigns moWebView and moProgressBar, which
        // loadWebView and loadWebsite use at once. The permission request comes last, and a later
        // grant reloads the page.
        initializeComponents();
        loadWebView();
        checkStorageCameraPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Because of the annotation, EasyPermissions calls this method again once every permission
     * under RC_CAMERA_STORAGE is granted; hasPermissions is then true and nothing more is
     * requested.
     */
    @AfterPermissionGranted(RC_CAMERA_STORAGE)
    private void checkStorageCameraPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission),
                    RC_CAMERA_STORAGE, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsGranted");
        // Only the camera and storage request reloads the page; grants under any other code are
        // only logged.
        if (requestCode == RC_CAMERA_STORAGE) {
            if (moWebView != null)
                moWebView.reload();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsDenied");
        // Only a permanent denial, where the system will no longer show its own prompt, opens the
        // app settings screen; an ordinary denial does nothing more.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Lower-cases the URL and sets flgConfirmExit only from whether it contains the fixed host
     * fragment; for example, any URL on another host sets it to false, so back moves through
     * WebView history.
     */
    private void checkConfirmExit(String fsUrl) {
        fsUrl = fsUrl.toLowerCase();
        Log.i(TAG, "checkConfirmExit: " + fsUrl);
        if (!fsUrl.contains("portal.example")) {
            flgConfirmExit = false;
        } else {
            flgConfirmExit = true;
        }
        Log.i(TAG, "checkConfirmExit flgConfirmExit: " + flgConfirmExit);
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Back handling in three cases: on portal pages a Yes/No dialog is shown, otherwise the
     * WebView goes back one page if it has history, and otherwise the default back behavior closes
     * the activity.
     */
    public void confirmExit() {
        Log.i(TAG, "onBackPressed flgConfirmExit: " + flgConfirmExit);
        Log.i(TAG, "onBackPressed moWebView.canGoBack(): " + moWebView.canGoBack());
        if (flgConfirmExit) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.confirm_exit_text))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            // Calls the superclass handler directly, skipping the onBackPressed
                            // override above, so confirmExit is not entered a second time.
                            WebsiteActivity.super.onBackPressed();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (moWebView.canGoBack()) {
            moWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Chooses the start URL and hides the error layout while loading. The default is signin_url_1;
     * a user with a positive entity id and a non-empty security key gets website_url filled in
     * with entity id, device identifier and key. The intent action may then replace it, and
     * without a network connection the spinner is hidden and the error layout shown.
     */
    public void loadWebView() {
        RelativeLayout rlErrorMessage = findViewById(R.id.rlErrorMessage);
        rlErrorMessage.setVisibility(View.GONE);
        ProgressWheel pwWebsite = findViewById(R.id.pwWebsite);
        pwWebsite.setVisibility(View.VISIBLE);
        if (Common.isInternetAvailable(WebsiteActivity.this)) {
            Login loLoginResponse = AppGlobal.getLoginResponse();
            Resources loRs = getResources();
            String lsWebsiteURL = loRs.getString(R.string.signin_url_1);
            User loUser;
            if (loLoginResponse != null) {
                Log.i(TAG, "Step 1");
                loUser = loLoginResponse.getUser();
                if (loUser != null) {
                    Log.i(TAG, "Step 2");
                    String lsSecurityKey = loUser.getSecurityKey();
                    if ((loUser.getEntityId() > 0) && (lsSecurityKey != null) && !lsSecurityKey.isEmpty()) {
                        Log.i(TAG, "Step 3");
                        lsWebsiteURL = String.format(loRs.getString(R.string.website_url),
                                loUser.getEntityId(), Common.getDeviceIMEI(this), loUser.getSecurityKey());
                    }
                }
            }
            Log.i(TAG, "getIntent().getAction(): " + getIntent().getAction());
            // The sign-up button stays hidden unless the menu-item action below shows it.
            findViewById(R.id.btn_signup).setVisibility(View.GONE);
            if (getIntent().getAction() != null) {
                if ((getIntent().getAction().equalsIgnoreCase(getString(R.string.action_notification)))) {
                    if (loLoginResponse != null) {
                        loUser = loLoginResponse.getUser();
                        if (loUser != null) {
                            String lsSecurityKey = loUser.getSecurityKey();
                            if ((loUser.getEntityId() > 0) && (lsSecurityKey != null) && !lsSecurityKey.isEmpty()) {
                                // This uses the same credential test as above, so when it fails
                                // here lsWebsiteURL is still signin_url_1, and opening that page
                                // later makes checkLogout return to the login screen.
                                lsWebsiteURL = String.format(loRs.getString(R.string.notification_page_url),
                                        loUser.getEntityId(), Common.getDeviceIMEI(this), loUser.getSecurityKey());
                            }
                        }
                    }
                } else if ((getIntent().getAction().equalsIgnoreCase(getString(R.string.action_forgot_password)))) {
                    lsWebsiteURL = loRs.getString(R.string.forgot_password_url);
                } else if ((getIntent().getAction().equalsIgnoreCase(getString(R.string.action_menu_item)))) {
                    // Takes the URL straight from the "URL" extra; if the extra is missing the
                    // value is null, and loadWebsite shows its connection error dialog.
                    lsWebsiteURL = getIntent().getStringExtra("URL");
                    findViewById(R.id.btn_signup).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // finish comes first, so this activity leaves the back stack while
                            // LoginActivity opens.
                            finish();
                            startActivity(new Intent(WebsiteActivity.this, LoginActivity.class));
                        }
                    });
                }
            }
            loadWebsite(lsWebsiteURL);
        } else {
            pwWebsite.setVisibility(View.GONE);
            rlErrorMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the WebView on each creation: SSL choices, cache (including disk files), form data
     * and history are cleared, and third-party cookies are accepted from Lollipop on. It also
     * finds the progress bar that loadWebsite resets.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeComponents() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        moWebView = findViewById(R.id.webview);
        moWebView.setVisibility(View.VISIBLE);
        moWebView.clearSslPreferences();
        moWebView.clearCache(true);
        moWebView.clearFormData();
        moWebView.clearHistory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(moWebView, true);
        }
        moWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        moProgressBar = findViewById(R.id.pbWebView);
    }


    private Bitmap getBitmap(Uri uri) {
        getContentResolver().notifyChange(uri, null);
        ContentResolver cr = getContentResolver();
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, uri);
        } catch (OutOfMemoryError oom) {
            bitmap = BitmapFactory.decodeFile(Common.RealPath.getPathFromContentUri(WebsiteActivity.this, uri));
        } catch (IOException e) {

        }
        return bitmap;
    }

    /**
     * Opens the Uri for reading and decodes it as a bitmap. Any failure, such as a missing file or
     * content that is not an image, is caught and gives null, so callers treat null as "not a
     * picture".
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates an empty file named HS_ plus the current milliseconds, with random digits added by
     * createTempFile and the given extension, inside an "external_files_path" folder. Its path is
     * stored in msCurrentPhotoPath, so each call replaces the earlier path. An empty extension or
     * any failure gives null.
     */
    public File getFileFromFileProvider(String extension) {
        Log.i(TAG, "getFile called ");
        if (!TextUtils.isEmpty(extension)) {
            File folder = new File(Common.getAbsolutePath(this), "external_files_path");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try {
                File imageFile = File.createTempFile(
                        "HS_" + System.currentTimeMillis(),
                        "." + extension,
                        folder
                );
                msCurrentPhotoPath = imageFile.getAbsolutePath();
                return imageFile;

            } catch (Exception e) {
                Log.logException(TAG, e);
            }
        }
        return null;
    }

    /**
     * Same as getFileFromFileProvider, except the path is stored in msCurrentVideoPath, so the
     * photo and video temp files can be told apart later.
     */
    public File getFileFromFileProviderForCameraVideo(String extension) {
        Log.i(TAG, "getFile called ");
        if (!TextUtils.isEmpty(extension)) {
            File folder = new File(Common.getAbsolutePath(this), "external_files_path");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try {
                File imageFile = File.createTempFile(
                        "HS_" + System.currentTimeMillis(),
                        "." + extension,
                        folder
                );
                msCurrentVideoPath = imageFile.getAbsolutePath();
                return imageFile;

            } catch (Exception e) {
                Log.logException(TAG, e);
            }
        }
        return null;
    }

    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Enable Javascript and other permission
        settings.setJavaScriptEnabled(true);
        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Enable pinch to zoom without the zoom buttons
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hide the zoom controls for HONEYCOMB+
            settings.setDisplayZoomControls(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        moWebView.setWebViewClient(new WebViewClient());
    }

    /**
     * Creates empty photo and video temp files and wraps them as content Uris under the package
     * name plus ".provider". It then starts a chooser whose main entry picks any openable file and
     * whose extra entries are the photo and video capture intents.
     */
    public void openChooser(int requestCode) {
        try {
            Log.i(TAG, "OPEN CHOOSER: " + requestCode);
            // If getFileFromFileProvider returns null, getUriForFile throws here and control goes
            // to the catch block below.
            mCameraPhotoPath = FileProvider.getUriForFile(this, getPackageName() + ".provider", getFileFromFileProvider("jpg"));
            moCapturedVideoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", getFileFromFileProviderForCameraVideo("mp4"));
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
            Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, moCapturedVideoURI);
            Intent loGalleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            loGalleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            loGalleryIntent.setType("*/*");
            Intent chooserIntent = Intent.createChooser(loGalleryIntent, "SmartAgent");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{takePictureIntent, captureVideoIntent});
            startActivityForResult(chooserIntent, requestCode);
        } catch (Exception e) {
            Log.logException(TAG, e);
            // On any failure the result is reported as cancelled, so the waiting page callback
            // still receives null and the file input is not left open.
            onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Turns the chooser result into one Uri and routes it by request code. A non-empty photo file
     * wins over a non-empty video file, and an unused temp file is deleted. A Uri in the result
     * data replaces the capture Uri, and a content Uri is turned into a file Uri through its real
     * path. A picked file with no capture is copied into the app folder; for example, a gallery
     * PDF becomes HS_<millis><digits>.pdf there and that copy's Uri is returned.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        Log.i(TAG, "activity result:" + "response-code" + requestCode);
        Log.i(TAG, "activity result:" + "result-code" + resultCode + ", RESULT_OK=" + (resultCode == Activity.RESULT_OK));
        Uri results = null;
        Uri loResults = null;
        String loFilePath = null;
        if (resultCode == Activity.RESULT_OK) {
            try {
                // A camera that saved a photo leaves a non-empty file at this path, so the length
                // check is how a capture is detected.
                if (msCurrentPhotoPath != null && new File(msCurrentPhotoPath).length() > 0) {
                    results = mCameraPhotoPath;
                    Common.deleteFile(msCurrentVideoPath);
                } else if (moCapturedVideoURI != null && new File(msCurrentVideoPath).exists() && new File(msCurrentVideoPath).length() > 0) {
                    results = moCapturedVideoURI;
                    Common.deleteFile(msCurrentPhotoPath);
                } else {// in case camera is not used
                    Common.deleteFile(msCurrentVideoPath);
                    Common.deleteFile(msCurrentPhotoPath);
                    // Cleared so the bitmap step below cannot write into a deleted photo path.
                    msCurrentPhotoPath = "";
                }
                if (data != null) {
                    loResults = data.getData();
                } else {
                    loResults = results;
                }

                Log.i(TAG, "loResult File Upload Path: " + loResults);

                if ((loResults != null) && !(loResults.getPath().contains("file:///"))) {
                    loFilePath = Common.RealPath.getPathFromContentUri(this, loResults);
                    loResults = Uri.fromFile(new File(loFilePath));
                }
                // A picked file (no camera capture) is copied into the app's own folder
                if (results == null) {
                    // getFileFromFileProvider also sets msCurrentPhotoPath to the copy's path, so
                    // a picked image is later scaled in its copy rather than in the original.
                    File fileFromProvider = getFileFromFileProvider(Common.getFileType(loFilePath));
                    if (fileFromProvider != null && Common.copyFiles(new File(loFilePath), fileFromProvider)) {
                        results = Uri.fromFile(fileFromProvider);
                    } else {
                        results = loResults;
                    }
                }
                Log.i(TAG, "File Upload Path: " + loFilePath);
            } catch (Exception e) {
                Log.logException(TAG, e);
                // After any failure the Uri from the intent, or the capture Uri, is used
                // unchanged.
                results = loResults;
            }
        }
        if (results != null) {
            // Only results that decode as images are scaled and saved again; PDFs, videos and
            // similar files decode to null and are left as they are.
            Bitmap loBitmap = getBitmapFromUri(results);
            if (loBitmap != null) {
                if (!TextUtils.isEmpty(msCurrentPhotoPath)) {
                    PhotoScalerAndSaver.saveScaledPhotoToFile(WebsiteActivity.this, loBitmap, msCurrentPhotoPath);
                } else {
                    PhotoScalerAndSaver.saveScaledPhotoToFile(WebsiteActivity.this, loBitmap, results);
                }
            }
        }
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            // With no pending single-Uri callback this returns at once; the other branches are not
            // reached for request code 1.
            if (null == moUploadMessage)
                return;
            moUploadMessage.onReceiveValue(results);
            moUploadMessage = null;
        } else if (requestCode == INPUT_FILE_REQUEST_CODE + 1) {
            Uri[] resultsMob = null;
            if (results != null)
                resultsMob = new Uri[]{results};
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(resultsMob);
                mFilePathCallback = null;
            }
        } else if (requestCode == 3) {
            if (results != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("context", msContext);
                    jsonObject.put("path", results.getPath());
                } catch (JSONException e) {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Calls the page's global onFileSelectedAndroid with a JSON object such as
                    // {"context":"x","path":"/.../HS_123.jpg"}; the page must define that
                    // function, and nothing happens when nothing was chosen.
                    moWebView.evaluateJavascript("javascript:onFileSelectedAndroid(" + jsonObject + ")", null);
                }
            }
        } else {
            Log.i(TAG, "UNKNOWN REQUEST_CODE: " + requestCode);
        }
    }

    public String doHttp(String fsUri) {
        if (Common.hasInternetAccess()) {
            redirect = false;
            HttpURLConnection loCon = null;
            try {
                URL loUrl = new URL(fsUri);
                Log.i(TAG, "loUrl:" + loUrl);
                loCon = (HttpURLConnection) loUrl.openConnection();
                // Redirects are turned off on this connection, and through the static setter for
                // later connections in the process, so a 3xx status and its Location header can be
                // read here.
                loCon.setInstanceFollowRedirects(false);
                HttpURLConnection.setFollowRedirects(false);
                loCon.setRequestMethod("GET");
                // Sends app version, platform and OS version headers so the server can identify
                // the caller.
                loCon.setRequestProperty("X-HS-App-Version", Common.getVersionName(this) + "." + Common.getVersionCode(this));
                loCon.setRequestProperty("X-HS-App-Platform", "Android");
                loCon.setRequestProperty("X-HS-App-Platform-Version", "Android-" + Common.getOSVersion());
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "1st EXC:" + e);
            }
            try {
                liResponseCode = loCon.getResponseCode();
                Log.i(TAG, "liResponseCode:" + liResponseCode);
                if ((liResponseCode != HttpURLConnection.HTTP_OK)) {
                    if (liResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || liResponseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || liResponseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        redirect = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "2nd EXC:" + e);
            }
            if (redirect) {
                // The Location header becomes the return value; if the server sent none, null is
                // returned.
                fsUri = loCon.getHeaderField("Location");
                try {
                    URL fileUrl = new URL(fsUri);
                    HttpURLConnection fileCon = (HttpURLConnection) fileUrl.openConnection();
                    fileCon.setInstanceFollowRedirects(false);
                    HttpURLConnection.setFollowRedirects(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "3rd EXC:" + e);
                }
            }
            if (loCon != null) {
                loCon.disconnect();
            }
        }
        return fsUri;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with WebView history goes straight to confirmExit and is not passed on. Other keys,
        // and back without history, get the default handling, which reaches onBackPressed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && moWebView.canGoBack()) {
            confirmExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Configures and loads the WebView. fsResponse is either a plain URL or "url|cookie".
     * Settings, the optional JavaScript bridge, the touch listener, cookies, the page client, the
     * download listener and the chrome client are all set before the final loadUrl. Because of
     * that order, events from the first page already go through these handlers.
     */
    protected void loadWebsite(String fsResponse) {
        moWebView.getSettings().setBuiltInZoomControls(false);
        moWebView.getSettings().setAppCacheEnabled(true);
        moWebView.getSettings().setJavaScriptEnabled(true);
        moWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        moWebView.getSettings().setUseWideViewPort(true);
        moWebView.getSettings().setLoadWithOverviewMode(true);
        moWebView.getSettings().setDatabaseEnabled(true);
        moWebView.getSettings().setDomStorageEnabled(true);
        moWebView.getSettings().setAllowContentAccess(true);
        // File-scheme access is turned off; pages reach device files only through the chooser flow
        // in openChooser.
        moWebView.getSettings().setAllowFileAccess(false);
        moWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        moWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        moWebView.getSettings().setLoadsImagesAutomatically(true);
        moWebView.setVerticalScrollBarEnabled(false);
        moWebView.setHorizontalScrollBarEnabled(false);
        moWebView.getSettings().setGeolocationEnabled(true);
        moWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        moWebView.getSettings().setSupportMultipleWindows(true);
        moWebView.getSettings().setLightTouchEnabled(true);

        // The "Android" bridge is added only when the release string is exactly 4.4, 4.4.1 or
        // 4.4.2. On those versions pages call Android.showFilePicker(ctx) to reach openChooser(3).
        if (Build.VERSION.RELEASE.equals("4.4") || Build.VERSION.RELEASE.equals("4.4.1") || Build.VERSION.RELEASE.equals("4.4.2")) {
            moWebView.addJavascriptInterface(new MyJavascriptInterface(this), "Android");
        }

        moProgressBar.setProgress(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(moWebView, true);
        }
        // Requests focus on each press and release so inputs in the page can receive the keyboard;
        // returning false still lets the WebView handle the touch itself.
        moWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        v.requestFocus();
                        break;
                }
                return false;
            }
        });
        // The response is either a plain URL or "url|cookie"
        String lsUrl = "";
        if (!TextUtils.isEmpty(fsResponse)) {
            if (fsResponse.split("\\|").length > 1) {
                Log.i(TAG, "(" + fsResponse.split("\\|")[1].contains("googtrans=;") + ") the goog: " + fsResponse.split("\\|")[1]);
            }
            if (fsResponse.contains("|")) {
                String[] loAryNameValue = fsResponse.split("\\|");
                lsUrl = loAryNameValue[0];
                if (loAryNameValue.length > 1) {
                    fsResponse = loAryNameValue[1];
                    CookieManager loCookieManager = CookieManager.getInstance();
                    CookieManager.setAcceptFileSchemeCookies(true);
                    loCookieManager.setCookie(lsUrl, fsResponse);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loCookieManager.setAcceptThirdPartyCookies(moWebView, true);
                        loCookieManager.flush();
                    } else {
                        loCookieManager.setAcceptCookie(true);
                    }
                }
            } else {
                lsUrl = fsResponse;
            }
        } else if (TextUtils.isEmpty(fsResponse)) {
            // With an empty response only this dialog is shown; lsUrl stays empty, and that empty
            // string is what loadUrl receives.
            Common.ErrorDialog(this, "Something is wrong with the connection");
        }

        //-- Override url loading
        moWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(WebsiteActivity.this);
                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                message += " Do you want to continue anyway?";

                builder.setTitle("SSL Certificate Error");
                builder.setMessage(message);
                builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                builder.show();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.i("WEB_VIEW_TEST", "D error code:" + errorCode);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.i("WEB_VIEW_TEST", "M error code:" + error.getErrorCode());
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.i("WEB_VIEW_TEST", "HttpError code:" + errorResponse.getStatusCode());
            }

            // Every navigation first updates the back-button mode and then checks for a logout or
            // sign-in page, which can close this activity before the page has drawn.
            public void onPageStarted(WebView view, String fsUrl, Bitmap favicon) {
                Log.i(TAG, "website:onPageStarted = " + fsUrl);
                checkConfirmExit(fsUrl);
                checkLogout(fsUrl);
                super.onPageStarted(view, fsUrl, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String fsUrl) {
                super.onPageFinished(view, fsUrl);
                // Sets a global window.app_user flag after every finished page; scripts in the
                // page can read it.
                view.evaluateJavascript("window.app_user = true;", null);
            }

            // Chooses who handles a navigation. URLs on the meeting host open in an external
            // browser package, offline navigations show the error layout, and links whose ending
            // is listed in maExtensions are downloaded. Returning false lets the WebView load
            // everything else.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                RelativeLayout rlErrorMessage = findViewById(R.id.rlErrorMessage);
                rlErrorMessage.setVisibility(View.GONE);
                {
                    Log.i(TAG, "OpenTaskURlPDF: " + url);
                    String lsExt = null;
                    if (url.contains("livemeeting.xyz")) {
                        Intent browserIntent =
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        boolean flgChrome = false;
                        // The browser is tried only if its package is installed. When it is
                        // missing or cannot open the link, flgChrome stays false and a dialog
                        // offers its store page instead.
                        if (Common.isPackageInstalled(WebsiteActivity.this, "com.android.chrome")) {
                            flgChrome = true;
                            browserIntent.setPackage("com.android.chrome");
                            try {
                                startActivity(browserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // Chrome could not open the link; the install prompt below is shown instead
                                flgChrome = false;
                            }
                        }
                        if (!flgChrome) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(WebsiteActivity.this)
                                    .setTitle(getString(R.string.app_name))
                                    .setMessage(getString(R.string.chrome_not_installed))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try {
                                                // The market: scheme needs a store app; when none
                                                // handles it, the same page opens over http.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.android.chrome")));
                                            } catch (ActivityNotFoundException ex) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "com.android.chrome")));
                                            }
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();
                        }
                        return true;
                    }
                    if (url.contains("."))
                        lsExt = url.substring(url.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
                    // The error layout is shown only when both connectivity checks fail.
                    if (!(Common.isInternetAvailable(WebsiteActivity.this)) && !(Common.hasInternetAccess())) {
                        rlErrorMessage.setVisibility(View.VISIBLE);
                        return true;
                    } else if (Arrays.asList(maExtensions).contains(lsExt)) {
                        downloadFromURL(url);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        });

        // Hands WebView-started downloads to DownloadManager with the page's cookie and user
        // agent, so the request carries the same session. The file goes to Downloads/SmartWorkshop
        // with a name guessed from URL, content disposition and MIME type.
        moWebView.setDownloadListener(new DownloadListener() {
            @TargetApi(Build.VERSION_CODES.GINGERBREAD)
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String cookie = CookieManager.getInstance().getCookie(url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.addRequestHeader("cookie", cookie);
                request.addRequestHeader("User-Agent", userAgent);
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SmartWorkshop/" + fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), getString(R.string.downloading_file_toast), Toast.LENGTH_LONG).show();
            }
        });

        // Set chrome client
        moWebView.setWebChromeClient(new WebChromeClient() {

            // These overloads are not overrides; older WebView versions look them up by signature.
            // All of them lead to the two-argument form.
            public void openFileChooser(ValueCallback<Uri> callback) {
                openFileChooser(callback, "");
            }

            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                openFileChooser(callback, acceptType);
            }

            public void openFileChooser(ValueCallback<Uri> callback, String acceptType) {

                Log.i(TAG, "UPLOAD PRE_KITKAT: " + acceptType);

                // An older request still waiting is answered with null first, since the WebView
                // keeps the input open until its callback receives a value.
                if (moUploadMessage != null) {
                    moUploadMessage.onReceiveValue(null);
                    moUploadMessage = null;
                }
                moUploadMessage = callback;
                openChooser(INPUT_FILE_REQUEST_CODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                openChooser(INPUT_FILE_REQUEST_CODE + 1);
                return true;
            }


            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                Log.i(TAG, "onCreateWindow:");

                // The href message is only logged; the decision below uses the hit-test result.
                Message msg = view.getHandler().obtainMessage();
                view.requestFocusNodeHref(msg);
                Log.i(TAG, "onCreateWindow:MSG: " + msg.getData() + ", view-url: " + view.getUrl());
                WebView.HitTestResult result = view.getHitTestResult();
                Log.i(TAG, "Data Type: " + result.getType());
                String data;
                String ext;
                if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                        result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    // Get the data (in this case, the url) we stored in the href
                    data = result.getExtra();
                    Log.i(TAG, "DATA URL: " + data);
                    ext = null;
                    if (data != null) {
                        if (data.contains(".")) {
                            ext = data.substring(data.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH);
                        }
                        if (Arrays.asList(maExtensions).contains(ext)) {
                            downloadFromURL(data);
                            return true;
                        }
                        WebView loWebView = new WebView(WebsiteActivity.this);
                        view.addView(loWebView);
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(loWebView);
                        resultMsg.sendToTarget();
                        loWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                moWebView.loadUrl(url);
                                Log.i(TAG, "onCreateWindow: " + url);
                                return true;
                            }
                        });
                        return true;
                    }
                }
                // Hit types other than a plain or image anchor, such as window.open from script,
                // arrive here and get the same child WebView.
                Log.i(TAG, "MISS: " + msg.getData());
                WebView loWebView = new WebView(WebsiteActivity.this);
                view.addView(loWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(loWebView);
                resultMsg.sendToTarget();
                loWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        moWebView.loadUrl(url);
                        Log.i(TAG, "onCreateWindow: " + url);
                        return true;
                    }
                });
                return true;
            }

            public void onProgressChanged(WebView view, int progress) {
                // The view is shown and the spinner hidden only when loading reaches 100; lower
                // values change nothing here.
                if (progress == 100) {
                    view.setVisibility(View.VISIBLE);
                    ProgressWheel pwWebsite = findViewById(R.id.pwWebsite);
                    pwWebsite.setVisibility(View.GONE);
                }

            }
        });
        moWebView.loadUrl(lsUrl);
    }

    public void downloadFromURL(final String fsUrl) {
        checkStorageCameraPermission();
        new Thread() {
            @Override
            public void run() {
                super.run();
                String lsUrl = doHttp(fsUrl);
                Log.i(TAG, "Url without doc: " + lsUrl);
                try {
                    String filename = URLUtil.guessFileName(lsUrl, null, null);
                    Uri uri = Uri.parse(lsUrl);

                    DownloadManager.Request myRequest = new DownloadManager.Request(uri);
                    myRequest.allowScanningByMediaScanner();
                    myRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    myRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SmartWorkshop/" + filename);

                    DownloadManager moDownloadManager = (DownloadManager) WebsiteActivity.this.getSystemService(DOWNLOAD_SERVICE);
                    // The id of the most recent download is kept in mlDownloadId, and every id is
                    // also stored under its file name in moDownloadIds.
                    mlDownloadId = moDownloadManager.enqueue(myRequest);
                    moDownloadIds.put(filename, mlDownloadId + "");
                    // A Toast must be shown from the main thread, so it is posted there from this
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(WebsiteActivity.this, R.string.downloading_file_toast, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    Log.logException(TAG, e);
                }
            }
        }.start();
    }

    /**
     * Compares the lower-cased URL with the two logout URLs and the two sign-in URLs from
     * resources. Any match ends the session: this activity finishes, the global login becomes an
     * empty Login, the stored login is cleared, and LoginActivity starts as the only task, with
     * NEW_TASK and CLEAR_TASK removing every other activity.
     */
    private void checkLogout(String fsUrl) {
        if (fsUrl.toLowerCase().contains(getString(R.string.logout_url_1).toLowerCase()) ||
                fsUrl.toLowerCase().contains(getString(R.string.logout_url_2).toLowerCase()) ||
                fsUrl.toLowerCase().contains(getString(R.string.signin_url_1).toLowerCase()) ||
                fsUrl.toLowerCase().contains(getString(R.string.signin_url_2).toLowerCase())) {
            finish();
            AppGlobal.setLoginResponse(new Login());
            new SharedPreferenceManager(this).clearLoginResponse();
            Intent iLogin = new Intent(this, LoginActivity.class);
            iLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // clear all activities from stack except new one.
            startActivity(iLogin);
        }
    }

    /**
     * JavaScript bridge exposed as "Android" on Android 4.4 to 4.4.2. Only showFilePicker is
     * callable from the page, and the result comes back through onFileSelectedAndroid.
     */
    class MyJavascriptInterface {

        Context moContext;

        MyJavascriptInterface(Context c) {
            moContext = c;
        }

        @JavascriptInterface
        public void showFilePicker(String ctx) {
            msContext = ctx;
            openChooser(3);
        }

    }
}
