/*
 * Decides at launch where to go next. If AppGlobal holds a login response whose user has a
 * positive entity id and a non-empty security key, WebsiteActivity opens after a 3000 ms delay.
 * Otherwise LoginActivity opens at once and the splash finishes. The delayed redirect is kept in
 * moHandler and moRunnable so that Back or destruction can cancel it.
 */
package com.smart.workshop;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.api.model.responses.User;
import com.smart.workshop.util.Log;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "Splash";
    /**
     * Delay in milliseconds before a logged-in user is sent on to WebsiteActivity.
     */
    private static final int SPLASH_TIME = 3000;
    Handler moHandler;
    Runnable moRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        ButterKnife.bind(this);
        showHome();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    private void showHome() {

        // The handler is created on the thread running onCreate, so the delayed runnable runs on
        // the UI thread.
        moHandler = new Handler();
        Login loLoginResponse = AppGlobal.getLoginResponse();

        boolean flgIsLoggedIn = false;

        if (loLoginResponse != null) {
            User loUser = loLoginResponse.getUser();
            if (loUser != null) {
                String lsSecurityKey = loUser.getSecurityKey();
                // All three checks must pass: a user with entity id 0 or a null or empty key is
                // treated as logged out.
                if (loUser.getEntityId() > 0 && lsSecurityKey != null && !lsSecurityKey.isEmpty()) {
                    Log.i(TAG, "lsSecurityKey present");
                    flgIsLoggedIn = true;
                    moRunnable = new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            startActivity(new Intent(SplashActivity.this, WebsiteActivity.class));
                        }
                    };
                }
            }
        }

        Log.i(TAG, "flgIsLoggedIn: " + flgIsLoggedIn);

        // A logged-out user skips the delay entirely.
        if (!flgIsLoggedIn) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        }

        moHandler.postDelayed(moRunnable, SPLASH_TIME);
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending redirect so WebsiteActivity does not open after the user has backed
        // out of the splash.
        if (moHandler != null)
            moHandler.removeCallbacks(moRunnable);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A destroyed splash (rotation, finish) leaves no redirect behind.
        if (moHandler != null)
            moHandler.removeCallbacks(moRunnable);
        super.onDestroy();
    }
}
