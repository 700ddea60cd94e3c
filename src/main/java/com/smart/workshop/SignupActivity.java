/*
 * Collects company, contact, country and password fields for a new account, validates them and
 * sends a signup request through Retrofit. When the server reports any result other than -1, it
 * logs in at once with the mobile number and password, stores the login response in AppGlobal and
 * shared preferences, and opens WebsiteActivity. Permission requests run as a chain: camera and
 * storage when the screen is created, then phone state once that request resolves either way. The
 * country spinner is filled from a JSON asset and keeps moCountry in step with the selection. An
 * FCM token fetched in the background is saved for the signup request, and the signup button stays
 * disabled while a request is in flight.
 */
package com.smart.workshop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.smart.workshop.adapters.CountryAdapter;
import com.smart.workshop.api.ApiService;
import com.smart.workshop.api.model.Country;
import com.smart.workshop.api.model.requests.Login;
import com.smart.workshop.api.model.requests.Signup;
import com.smart.workshop.api.model.responses.Singup;
import com.smart.workshop.manager.SharedPreferenceManager;
import com.smart.workshop.util.Common;
import com.smart.workshop.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SignupActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "SignupActivity";

    // Runtime permissions
    private static final int RC_CAMERA_STORAGE = 102;
    private static final int RC_PHONE_STATE = 103;

    /**
     * These fields are filled by ButterKnife.bind in onCreate and stay null until then, so nothing
     * may touch them earlier.
     */
    @BindView(R.id.input_companyname) EditText _companyName;
    @BindView(R.id.spCountry) Spinner _countrySelector;
    @BindView(R.id.input_fullname) EditText _fullName;
    @BindView(R.id.tv_countrycode) TextView _countryCode;
    @BindView(R.id.input_mobile) EditText _mobile;
    @BindView(R.id.input_email) EditText _email;
    @BindView(R.id.input_password) EditText _password;
    @BindView(R.id.chk_terms) CheckBox _chkTerms;
    @BindView(R.id.tv_terms) TextView _tvTerms;
    @BindView(R.id.btn_signup) Button _SignupButton;
    @BindView(R.id.btn_login) Button _loginButton;

    /**
     * Null until the FCM token task started in initializeComponents succeeds; a signup sent before
     * then, or after the task fails, carries a null token.
     */
    private String msNotificationToken;

    private EditText moEtEmail;
    private EditText moEtPassword;
    /**
     * Set only by the spinner's selection listener in bindCountries; validate rejects the form
     * while it is null, and signup reads its name and dial code from it.
     */
    Country moCountry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // Keeps the keyboard closed when the screen opens and pans the window instead of resizing
        // it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Firebase has to be initialised before initializeComponents asks FirebaseMessaging for a
        // token.
        FirebaseApp.initializeApp(this);
        // Binding must come before initializeComponents, which fills the country spinner and the
        // terms label through bound fields.
        ButterKnife.bind(this);
        initializeComponents();
        // Starts the permission chain. If camera and storage are already held, no request is made
        // and the phone-state check is not reached from here.
        checkStorageCameraPermission();
    }

    /**
     * Requests READ_PHONE_STATE only when it is missing. After a grant, EasyPermissions calls this
     * method again; hasPermissions is then true, so nothing more happens.
     */
    @AfterPermissionGranted(RC_PHONE_STATE)
    private void checkPhoneStatePermission() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.request_phone_state_permission),
                    RC_PHONE_STATE, perms);
        }
    }

    /**
     * Requests storage and camera together under one code. The result reaches onPermissionsGranted
     * or onPermissionsDenied, and each of them moves on to the phone-state check.
     */
    @AfterPermissionGranted(RC_CAMERA_STORAGE)
    private void checkStorageCameraPermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.request_read_write_permission),
                    RC_CAMERA_STORAGE, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsGranted");
        if (requestCode == RC_CAMERA_STORAGE) {
            checkPhoneStatePermission();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i(TAG, "onPermissionsDenied");
        // A camera or storage denial does not stop the flow, because the phone-state request is
        // still made.
        if (requestCode == RC_CAMERA_STORAGE) {
            checkPhoneStatePermission();
        } else if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Common.RC_READ_PHONE_STATE is handled outside EasyPermissions; an interrupted request
        // comes back with an empty result array.
        if (requestCode == Common.RC_READ_PHONE_STATE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Common.getDeviceIMEI(SignupActivity.this);
            }
        }

        // Forwards every result so EasyPermissions can dispatch its callbacks and annotated
        // methods for its own request codes.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public void initializeComponents() {

        bindCountries();

        // Renders the terms string as HTML, and the link movement method makes its links tappable
        // while leaving the checkbox separate.
        _tvTerms.setText(Html.fromHtml(getString(R.string.terms_policy)));
        _tvTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // The token arrives later through the listener. On failure the exception is logged and
        // msNotificationToken is left unchanged.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.logException(TAG, task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        msNotificationToken = task.getResult();
                        Log.i(TAG, "Notification Token: " + msNotificationToken);
                    }
                });
    }

    /**
     * Checks every field instead of stopping at the first failure, so all errors show at once and
     * fixed fields lose their old error. A missing country is reported by a toast because a
     * spinner has no error text. The email must also pass Common.isValidEmail. For example, an
     * empty email and an unchecked terms box give an email error and false, with no terms dialog.
     */
    public boolean validate() {
        boolean valid = true;

        String psCompanyName = _companyName.getText().toString();
        String psFullName = _fullName.getText().toString();
        String psMobile = _mobile.getText().toString();
        String psEmail = _email.getText().toString();
        String psPassword = _password.getText().toString();

        if (psCompanyName.isEmpty()) {
            _companyName.setError(getString(R.string.required));
            valid = false;
        } else {
            _companyName.setError(null);
        }

        if (moCountry == null) {
            Toast.makeText(this, getString(R.string.required_country), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (psFullName.isEmpty()) {
            _fullName.setError(getString(R.string.required));
            valid = false;
        } else {
            _fullName.setError(null);
        }

        if (psMobile.isEmpty()) {
            _mobile.setError(getString(R.string.required));
            valid = false;
        } else {
            _mobile.setError(null);
        }

        if (psEmail.isEmpty()) {
            _email.setError(getString(R.string.required));
            valid = false;
        } else {
            if (Common.isValidEmail(psEmail)) {
                _email.setError(null);
            } else {
                _email.setError(getString(R.string.invalid_email));
                valid = false;
            }
        }

        if (psPassword.isEmpty()) {
            _password.setError(getString(R.string.required));
            valid = false;
        } else {
            _password.setError(null);
        }

        // The terms box is checked only after every field passes, so the blocking dialog never
        // stacks on top of field errors.
        if (valid) {
            if (!_chkTerms.isChecked()) {
                valid = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
                builder.setMessage(getString(R.string.required_terms));
                builder.setCancelable(false);
                builder.setPositiveButton(
                        getString(R.string.dialog_ok_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.show();
            }
        }

        return valid;
    }

    /**
     * Finishes this screen after starting LoginActivity so that Back does not return to signup;
     * the transition override applies to this switch.
     */
    @OnClick(R.id.btn_login)
    public void login() {
        Log.i(TAG, "login success called");
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        finish();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @OnClick(R.id.btn_signup)
    public void signup() {
        Log.i(TAG, "Sign up");
        // A failed validation leaves the button enabled so the user can correct the fields and try
        // again.
        if (!validate()) {
            _SignupButton.setEnabled(true);
            return;
        }

        // Disabled before the request so repeated taps cannot send duplicate signups; every
        // failure path below enables it again.
        _SignupButton.setEnabled(false);

        final ProgressDialog progressDialog = new ProgressDialog(SignupActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        String psCompanyName = _companyName.getText().toString();
        String psFullName = _fullName.getText().toString();
        String psMobile = _mobile.getText().toString();
        String psEmail = _email.getText().toString();
        String psPassword = _password.getText().toString();

        // A Retrofit client with a Gson converter is built for each call, so request and response
        // objects are converted to and from JSON.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.garage-portal.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Signup loSignupRequest = new Signup();
        loSignupRequest.setCompanyName(psCompanyName);
        loSignupRequest.setFullName(psFullName);
        // moCountry is non-null here because validate has just rejected a form without a country.
        loSignupRequest.setCountry(moCountry.getCountryName());
        loSignupRequest.setCountryCode(moCountry.getCountryCode());
        loSignupRequest.setMobile(psMobile);
        loSignupRequest.setEmail(psEmail);
        loSignupRequest.setPassword(psPassword);
        loSignupRequest.setDeviceType(1);
        // The device id comes from Common.getDeviceIMEI, the same helper that is called when the
        // phone-state permission is granted.
        loSignupRequest.setDeviceId(Common.getDeviceIMEI(this));
        loSignupRequest.setNotificationToken(msNotificationToken);
        loSignupRequest.setInsUpdUser("AndroidAppSignup");
        loSignupRequest.setInsUpdTerm("192.168.1.253");

        ApiService loApiService = retrofit.create(ApiService.class);

        Call<Singup> loSingupApiCall = loApiService.singup(loSignupRequest);
        loSingupApiCall.enqueue(new Callback<Singup>() {
            @Override
            public void onResponse(Call<Singup> call, Response<Singup> response) {
                Log.i(TAG, new Gson().toJson(response.body()));
                if (response.isSuccessful()) {
                    // -1 is the server's rejection result and its message is shown in a dialog;
                    // any other result counts as an account created.
                    if (response.body().getResult() != -1) {
                        progressDialog.dismiss();
                        onSignupSuccess();
                    } else {
                        progressDialog.dismiss();
                        _SignupButton.setEnabled(true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
                        builder.setMessage(response.body().getMessage());
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                getString(R.string.dialog_ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    }
                } else {
                    // A non-success HTTP status, like the network failure in onFailure, ends in
                    // the generic signup error toast.
                    progressDialog.dismiss();
                    onSignupFailed();
                }
            }

            @Override
            public void onFailure(Call<Singup> call, Throwable t) {
                progressDialog.dismiss();
                Log.logException(TAG, t);
                onSignupFailed();
            }
        });
    }

    /**
     * Chains straight into autoLogin with the credentials still on screen, so a new user does not
     * have to log in by hand.
     */
    public void onSignupSuccess() {
        Log.i(TAG, "signup success called");
        autoLogin();
    }

    public void onSignupFailed() {
        Toast.makeText(getBaseContext(), getString(R.string.error_signup), Toast.LENGTH_LONG).show();
        _SignupButton.setEnabled(true);
    }

    /**
     * Logs in with the mobile number as user name and the password just used for signup. It is
     * reached only after the server has accepted the signup.
     */
    public void autoLogin() {

        final ProgressDialog progressDialog = new ProgressDialog(SignupActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        String psUserName = _mobile.getText().toString();
        String psPassword = _password.getText().toString();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.garage-portal.example/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Login loLoginRequest = new Login();
        loLoginRequest.setUserName(psUserName);
        loLoginRequest.setPassword(psPassword);

        ApiService loApiService = retrofit.create(ApiService.class);

        Call<com.smart.workshop.api.model.responses.Login> loLoginApiCall = loApiService.login(loLoginRequest);
        loLoginApiCall.enqueue(new Callback<com.smart.workshop.api.model.responses.Login>() {
            @Override
            public void onResponse(Call<com.smart.workshop.api.model.responses.Login> call,
                                   Response<com.smart.workshop.api.model.responses.Login> response) {
                // The response body carries the user's security key, so only the status is logged
                Log.i(TAG, "Login response code: " + response.code());
                if (response.isSuccessful()) {
                    // The same -1 rejection convention as signup applies here.
                    if (response.body().getResult() != -1) {
                        // The response is stored in AppGlobal, which SplashActivity checks to skip
                        // the login screen, and is also saved in shared preferences before
                        // navigating away.
                        AppGlobal.setLoginResponse(response.body());

                        new SharedPreferenceManager(SignupActivity.this).saveLoginResponse(response.body());

                        progressDialog.dismiss();
                        onLoginSuccess();
                    } else {
                        progressDialog.dismiss();
                        _SignupButton.setEnabled(true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
                        builder.setMessage(response.body().getMessage());
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                getString(R.string.dialog_ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    }
                } else {
                    progressDialog.dismiss();
                    // HTTP errors and network failures both end in the invalid-login toast; the
                    // account created by signup remains.
                    onLoginFailed();
                }
            }

            @Override
            public void onFailure(Call<com.smart.workshop.api.model.responses.Login> call, Throwable t) {
                progressDialog.dismiss();
                onLoginFailed();
            }
        });
    }

    public void onLoginSuccess() {
        Log.i(TAG, "login success called");
        // Finishes signup after starting WebsiteActivity so that Back does not return to this
        // screen.
        startActivity(new Intent(getApplicationContext(), WebsiteActivity.class));
        finish();

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
        // Enabling the button again lets the user tap signup once more, which starts a new signup
        // request rather than just the login.
        _SignupButton.setEnabled(true);
    }

    /**
     * The spinner's positions index the same list that was handed to the adapter, so the listener
     * can look up the chosen Country by position.
     */
    private void bindCountries() {

        List<Country> countries = getCountries("countywithcode.json");
        CountryAdapter countryAdapter = new CountryAdapter(this, countries);

        _countrySelector.setAdapter(countryAdapter);
        _countrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                moCountry = countries.get(position);
                _countryCode.setText(moCountry.getCountryCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Selecting the adapter's default position lets the listener set moCountry and the
        // dial-code label once the spinner lays out.
        _countrySelector.setSelection(countryAdapter.getDefaultPosition());
    }

    /**
     * Reads the whole asset into a buffer sized by available() with a single read, then parses it
     * as a JSON array of objects with "dial_code", "name" and "code". An entry whose "code"
     * matches "IN" in any case is marked as the default. An entry missing a key is still added
     * with the fields set before the failure. For example, with no "code" it keeps its dial code
     * and name but is not the default. An IO or top-level parse error returns whatever was
     * collected, which may be an empty list.
     */
    private List<Country> getCountries(String asFileName) {
        List<Country> countries = new ArrayList<>();
        try {
            InputStream is = getResources().getAssets().open(asFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                Country country = new Country();

                try {

                    country.setCountryCode(jsonObject.getString("dial_code"));

                    country.setCountryName(jsonObject.getString("name"));
                    if (jsonObject.getString("code").equalsIgnoreCase("IN"))
                        country.setDefault(true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                countries.add(country);

            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //sort
        Collections.sort(countries, (s1, s2) -> s1.getCountryName().compareToIgnoreCase(s2.getCountryName()));
        // The list comes back ordered by name ignoring case, so spinner positions follow that
        // order rather than the file's.
        return countries;
    }

}
