package com.smart.workshop;

import android.app.Application;

import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.manager.SharedPreferenceManager;

/**
 * Application class: keeps the current login response in memory, restored from shared
 * preferences at start so SplashActivity can skip the login screen after a restart.
 */
public class AppGlobal extends Application {

    /**
     * Read by the messaging service on its own thread, hence volatile.
     */
    private static volatile Login moLoginResponse;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so every screen reading the login response sees the
        // restored value.
        moLoginResponse = new SharedPreferenceManager(this).getLoginResponse();
    }

    public static Login getLoginResponse() {
        return moLoginResponse;
    }

    public static void setLoginResponse(Login foLoginResponse) {
        moLoginResponse = foLoginResponse;
    }
}
