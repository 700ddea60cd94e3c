/*
 * Reads the mobile number and password, refuses to send while either is empty, and posts them as a
 * JSON login request through a Retrofit client built for each attempt. The asynchronous callback
 * ends in one of three ways: a network or HTTP failure shows a toast, a result of -1 shows the
 * server's message in a dialog, and any other result is saved in AppGlobal and shared preferences
 * before WebsiteActivity replaces this screen. The login button and the progress dialog are the
 * shared state that the callbacks restore.
 */
package com.smart.workshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.smart.workshop.api.ApiService;
import com.smart.workshop.api.model.requests.Login;
import com.smart.workshop.manager.SharedPreferenceManager;
import com.smart.workshop.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Login screen of the logged-out user: signs in with the mobile number and password and opens
 * WebsiteActivity; also leads to signup, the forgot-password page and the public menu pages.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    EditText moEtUserName;
    EditText moEtPassword;
    Button moBtnLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Keeps the keyboard closed when the screen opens, and pans the window instead of resizing
        // it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        moEtUserName = findViewById(R.id.input_username);
        moEtPassword = findViewById(R.id.input_password);
        moBtnLogin = findViewById(R.id.btn_login);

        moBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signup replaces this screen: finish() drops login from the back stack, and the
                // transition call must follow startActivity and finish to take effect.
                startActivity(new Intent(getApplicationContext(), SignupActivity.class));
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, WebsiteActivity.class);
                // The action alone tells WebsiteActivity which page to open; no URL extra is sent,
                // unlike the menu's home item.
                intent.setAction(getString(R.string.action_forgot_password));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_home) {
            Intent intent = new Intent(LoginActivity.this, WebsiteActivity.class);
            intent.setAction(getString(R.string.action_menu_item));
            // The page address travels in the "URL" extra next to the menu action.
            intent.putExtra("URL", getString(R.string.home_page_url));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fields are checked so all errors appear at once.
     */
    public boolean validate() {
        boolean valid = true;
        // For example, with both fields empty each gets the required error and false is returned;
        // a filled field has any earlier error cleared.
        for (EditText loField : new EditText[]{moEtUserName, moEtPassword}) {
            if (loField.getText().toString().isEmpty()) {
                loField.setError(getString(R.string.required));
                valid = false;
            } else {
                loField.setError(null);
            }
        }
        return valid;
    }

    /**
     * Disables the button while the request runs; every failure path re-enables it.
     */
    public void login() {
        Log.i(TAG, "Login");
        if (!validate()) {
            return;
        }

        // Blocks a second tap from sending a second request; on success it stays disabled because
        // the activity finishes.
        moBtnLogin.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        // The Gson converter turns the request into JSON and parses the reply into the response
        // Login, a different class from the request Login imported above.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.garage-portal.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Login loLoginRequest = new Login();
        loLoginRequest.setUserName(moEtUserName.getText().toString());
        loLoginRequest.setPassword(moEtPassword.getText().toString());

        ApiService loApiService = retrofit.create(ApiService.class);

        Call<com.smart.workshop.api.model.responses.Login> loLoginApiCall = loApiService.login(loLoginRequest);
        // Retrofit on Android delivers this callback on the main thread, so the dialog, the button
        // and the views can be touched directly.
        loLoginApiCall.enqueue(new Callback<com.smart.workshop.api.model.responses.Login>() {
            @Override
            public void onResponse(Call<com.smart.workshop.api.model.responses.Login> call,
                                   Response<com.smart.workshop.api.model.responses.Login> response) {
                // The response body carries the user's security key, so only the status is logged
                Log.i(TAG, "Login response code: " + response.code());
                progressDialog.dismiss();
                // A non-2xx status gets the same toast as a network failure, without reading the
                // body.
                if (!response.isSuccessful()) {
                    onLoginFailed();
                } else if (response.body().getResult() != -1) {
                    // Kept in memory and in shared preferences, so SplashActivity can later skip
                    // the login screen.
                    AppGlobal.setLoginResponse(response.body());
                    new SharedPreferenceManager(LoginActivity.this).saveLoginResponse(response.body());
                    onLoginSuccess();
                } else {
                    // A result of -1 is a refusal: the button comes back and the server's reason
                    // shows in a dialog that only OK closes.
                    moBtnLogin.setEnabled(true);
                    new AlertDialog.Builder(LoginActivity.this)
                            .setMessage(response.body().getMessage())
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_ok_button),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                }
            }

            @Override
            public void onFailure(Call<com.smart.workshop.api.model.responses.Login> call, Throwable t) {
                // Reached when no HTTP response arrives or the reply cannot be parsed; the
                // throwable is logged with its stack trace.
                progressDialog.dismiss();
                Log.logException(TAG, t);
                onLoginFailed();
            }
        });
    }

    public void onLoginSuccess() {
        Log.i(TAG, "login success called");
        // Opened with no action or extras; finish() keeps Back from returning to the login form.
        startActivity(new Intent(getApplicationContext(), WebsiteActivity.class));
        finish();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onLoginFailed() {
        // HTTP errors and network failures both end here, so one text covers both.
        Toast.makeText(getBaseContext(), getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
        moBtnLogin.setEnabled(true);
    }
}
