package com.smart.workshop.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.smart.workshop.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers for device identity, connectivity, files, dialogs and package information.
 */
public class Common {

    private static final String TAG = "Common";

    /**
     * Request code answered in SignupActivity.onRequestPermissionsResult.
     */
    public static final int RC_READ_PHONE_STATE = 999;
    /**
     * Only a TCP connect is made; no request is sent.
     */
    private static final String PROBE_HOST = "www.google.com";
    private static final int PROBE_PORT = 443;
    private static final int PROBE_TIMEOUT = 1500;

    /**
     * The telephony device id when READ_PHONE_STATE is held and the id can be read; otherwise
     * ANDROID_ID. Without the permission an Activity caller is also asked for it.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceIMEI(Context foContext) {
        String lsDeviceId = null;
        if (ContextCompat.checkSelfPermission(foContext, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager loManager = (TelephonyManager) foContext.getSystemService(Context.TELEPHONY_SERVICE);
                if (loManager != null) {
                    // May be null, which falls through to ANDROID_ID below.
                    lsDeviceId = loManager.getDeviceId();
                }
            } catch (SecurityException e) {
                // Android 10 and later refuse the id to ordinary apps even with the permission.
                Log.logException(TAG, e);
            }
        } else if (foContext instanceof Activity) {
            // The request is answered later, so this call still returns ANDROID_ID even if the
            // user grants it.
            ActivityCompat.requestPermissions((Activity) foContext,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, RC_READ_PHONE_STATE);
        }
        // Covers both null and an empty id.
        if (TextUtils.isEmpty(lsDeviceId)) {
            lsDeviceId = Settings.Secure.getString(foContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return lsDeviceId;
    }

    public static boolean isValidEmail(CharSequence fsEmail) {
        // Null or empty is invalid before the pattern runs.
        return !TextUtils.isEmpty(fsEmail) && Patterns.EMAIL_ADDRESS.matcher(fsEmail).matches();
    }

    /**
     * Whether a network is connected; says nothing about whether the internet answers.
     */
    public static boolean isInternetAvailable(Context foContext) {
        ConnectivityManager loManager = (ConnectivityManager) foContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no network.
        NetworkInfo loInfo = loManager == null ? null : loManager.getActiveNetworkInfo();
        return loInfo != null && loInfo.isConnected();
    }

    /**
     * Whether a well-known host accepts a connection. The probe, name lookup included, runs on its
     * own thread, so calling this on the UI thread neither trips StrictMode nor waits much past
     * the connect timeout.
     */
    public static boolean hasInternetAccess() {
        // Written on the probe thread and read here, so it needs atomic visibility.
        final AtomicBoolean loConnected = new AtomicBoolean(false);
        Thread loProbe = new Thread(() -> {
            try (Socket loSocket = new Socket()) {
                loSocket.connect(new InetSocketAddress(PROBE_HOST, PROBE_PORT), PROBE_TIMEOUT);
                loConnected.set(true);
            } catch (Exception e) {
                // Unreachable or unresolved: no internet.
            }
        });
        // A probe still stuck after the wait keeps running; as a daemon it does not hold the
        // process open.
        loProbe.setDaemon(true);
        loProbe.start();
        try {
            // The lookup is not covered by the connect timeout, so the wait is capped at 2000 ms
            // and then reports false.
            loProbe.join(PROBE_TIMEOUT + 500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the result is then whatever the probe has set so far,
            // usually false.
            Thread.currentThread().interrupt();
        }
        return loConnected.get();
    }

    /**
     * The app's folder for captured and copied files: external files dir, else internal files dir.
     */
    public static String getAbsolutePath(Context foContext) {
        // Null when shared storage is unavailable.
        File loDir = foContext.getExternalFilesDir(null);
        if (loDir == null) {
            loDir = foContext.getFilesDir();
        }
        return loDir.getAbsolutePath();
    }

    public static class RealPath {

        /**
         * The file system path behind a file or content Uri, or null when the provider has none.
         */
        public static String getPathFromContentUri(Context foContext, Uri foUri) {
            if (foUri == null) {
                return null;
            }
            if ("file".equalsIgnoreCase(foUri.getScheme())) {
                return foUri.getPath();
            }
            if ("content".equalsIgnoreCase(foUri.getScheme())) {
                // Providers without the DATA column give index -1, so null is returned.
                String[] laColumns = {MediaStore.MediaColumns.DATA};
                try (Cursor loCursor = foContext.getContentResolver().query(foUri, laColumns, null, null, null)) {
                    if (loCursor != null && loCursor.moveToFirst()) {
                        int liIndex = loCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                        if (liIndex >= 0) {
                            return loCursor.getString(liIndex);
                        }
                    }
                } catch (Exception e) {
                    // Any provider error is logged and ends in null.
                    Log.logException(TAG, e);
                }
            }
            return null;
        }
    }

    public static boolean deleteFile(String fsPath) {
        if (TextUtils.isEmpty(fsPath)) {
            return false;
        }
        File loFile = new File(fsPath);
        // False both when the file is missing and when deletion fails.
        return loFile.exists() && loFile.delete();
    }

    /**
     * Lower-case extension of the file name, "" when it has none.
     */
    public static String getFileType(String fsPath) {
        if (fsPath == null) {
            return "";
        }
        int liDot = fsPath.lastIndexOf('.');
        // Example: "/a.b/c" has its dot before the last slash, so it gives ""; "photo.JPG" gives
        // "jpg".
        if (liDot < 0 || liDot < fsPath.lastIndexOf('/')) {
            return "";
        }
        // Locale.ENGLISH keeps "I" from turning into a dotless i under a Turkish locale.
        return fsPath.substring(liDot + 1).toLowerCase(Locale.ENGLISH);
    }

    public static boolean copyFiles(File foSource, File foTarget) {
        // The target is created or truncated before anything is read.
        try (InputStream loIn = new FileInputStream(foSource);
             OutputStream loOut = new FileOutputStream(foTarget)) {
            byte[] laBuffer = new byte[8192];
            int liRead;
            // Writes only the bytes read, so a short last block is not padded.
            while ((liRead = loIn.read(laBuffer)) != -1) {
                loOut.write(laBuffer, 0, liRead);
            }
            return true;
        } catch (Exception e) {
            Log.logException(TAG, e);
            return false;
        }
    }

    /**
     * Shows the message with an OK button that closes the dialog.
     */
    public static void ErrorDialog(Context foContext, String fsMessage) {
        // The context must be able to host a window, such as an Activity.
        new AlertDialog.Builder(foContext)
                .setMessage(fsMessage)
                .setPositiveButton(R.string.dialog_ok_button, (loDialog, liWhich) -> loDialog.dismiss())
                .show();
    }

    public static boolean isPackageInstalled(Context foContext, String fsPackageName) {
        try {
            // On Android 11 and later, packages hidden by visibility rules also count as not
            // installed.
            foContext.getPackageManager().getPackageInfo(fsPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context foContext) {
        try {
            return foContext.getPackageManager().getPackageInfo(foContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.logException(TAG, e);
            // An empty name when the package info cannot be read.
            return "";
        }
    }

    public static int getVersionCode(Context foContext) {
        try {
            PackageInfo loInfo = foContext.getPackageManager().getPackageInfo(foContext.getPackageName(), 0);
            return loInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.logException(TAG, e);
            // 0 when the package info cannot be read.
            return 0;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
