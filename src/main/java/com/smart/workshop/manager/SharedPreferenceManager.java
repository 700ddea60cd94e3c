/*
 * Keeps the login response as one JSON string under the "LoginResponse" key in the app's default
 * shared preferences. Gson serializes it on save and parses it on read, and clear removes that key
 * so later reads find nothing stored.
 */
package com.smart.workshop.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.smart.workshop.api.model.responses.Login;

public class SharedPreferenceManager {

    private static final String TAG = "SharedPreferenceManager";
    private Context moContext;

    private SharedPreferences moSharedPreferences = null;

    public SharedPreferenceManager(Context context) {
        moContext = context;
        // The application context is used, so the same app-wide preferences file is opened
        // whichever context the caller passes.
        moSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public void saveLoginResponse(Login loginResponse) {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences.edit();

            editor.putString("LoginResponse", new Gson().toJson(loginResponse));

            editor.commit();
        }
    }

    public void clearLoginResponse() {
        if (moSharedPreferences != null) {
            SharedPreferences.Editor editor = moSharedPreferences.edit();

            editor.remove("LoginResponse");

            editor.commit();

        }
    }

    public Login getLoginResponse() {
        if (moSharedPreferences != null) {
            // With nothing saved, the empty-string default reaches Gson, which returns null, so
            // callers get null both then and after a clear.
            return new Gson().fromJson(moSharedPreferences.getString("LoginResponse", ""), Login.class);
        }

        return null;
    }
}
