/*
 * Robolectric tests for SignupActivity. They cover a full signup that ends logged in with the
 * messaging token sent, the sorted country list and the terms text, and field validation. They
 * also cover a refusal from the server, an HTTP failure, the link to log in and the order of
 * runtime permission requests. open grants camera, storage and phone-state permissions before
 * setup, then writes straight into the activity's package-visible views and flags.
 * latestDialogMessage waits until the progress dialog shown during a request is no longer the
 * latest alert, then returns the message of the dialog that followed it.
 */
package com.smart.workshop;

import static com.smart.workshop.LaunchTest.signUp;
import static com.smart.workshop.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.smart.workshop.api.model.Country;
import com.smart.workshop.stubs.PortalApiServer;
import com.smart.workshop.util.Common;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

/** Job 3 (sign up) and the signup part of job 16 (permissions). */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private SignupActivity open(String mobile, String email, boolean terms) {
        // Granting on the application shadow before setup means the activity finds the permissions
        // held when it starts; permissionsAskedInTurnThenSettings leaves this out so that it can
        // watch the requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        activity._companyName.setText("Garage One");
        activity._fullName.setText("Asha Rao");
        activity._mobile.setText(mobile);
        activity._email.setText(email);
        activity._password.setText("secret");
        activity._chkTerms.setChecked(terms);
        return activity;
    }

    private static String error(EditText field) {
        // Returns null when no error is set, so assertNull can check that a field was left
        // untouched.
        return field.getError() == null ? null : field.getError().toString();
    }

    private static String latestDialogMessage() throws InterruptedException {
        // A null latest dialog also ends the wait, because null is not an instance of
        // ProgressDialog.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void signupLogsInWithTokenAndOpensPortal() throws Exception {
        // Started here because this test registers its account through the activity and not
        // through signUp, which would start the server itself.
        PortalApiServer.start();
        SignupActivity activity = open("5551001", "asha@garage.example", true);
        activity._SignupButton.performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(WebsiteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Every dialog shown, the progress dialog included, must be dismissed by the time the
        // portal opens.
        assertTrue(ShadowAlertDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()));
        int entityId = AppGlobal.getLoginResponse().getUser().getEntityId();
        // The token reported by the app's FirebaseMessaging instance must be the one stored for
        // the new entity, so signup goes on to send the token after logging in.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), PortalApiServer.tokenOf(entityId));
    }

    @Test
    public void countriesSortedWithIndiaPreselectedAndTermsLinked() {
        SignupActivity activity = open("", "", false);
        Spinner spinner = activity._countrySelector;
        // Each name must compare strictly below the next when case is ignored, so the list is
        // sorted with no duplicates that differ only in case; starting at 1 checks each adjacent
        // pair once.
        for (int i = 1; i < spinner.getCount(); i++) {
            String previous = ((Country) spinner.getItemAtPosition(i - 1)).getCountryName();
            assertTrue(previous.compareToIgnoreCase(((Country) spinner.getItemAtPosition(i)).getCountryName()) < 0);
        }
        // Both the selected view and the country-code field show the default country and its
        // dialling code.
        assertEquals("India", ((TextView) spinner.getSelectedView()).getText().toString());
        assertEquals("+91", activity._countryCode.getText().toString());
        Spanned terms = (Spanned) activity._tvTerms.getText();
        // Exactly two URL spans, so the terms text carries two separate links.
        assertEquals(2, terms.getSpans(0, terms.length(), URLSpan.class).length);
    }

    @Test
    public void validateChecksEveryFieldAtOnce() throws Exception {
        // Blank mobile, a malformed email and unticked terms; then company and password are
        // blanked and the country cleared, while the full name keeps its value.
        SignupActivity activity = open("", "not-an-email", false);
        activity._companyName.setText("");
        activity._password.setText("");
        activity.moCountry = null;
        // validate returns false but still marks every bad field, so one call reports all errors
        // instead of stopping at the first.
        assertFalse(activity.validate());
        String required = activity.getString(R.string.required);
        assertEquals(required, error(activity._companyName));
        assertNull(error(activity._fullName));
        assertEquals(required, error(activity._mobile));
        assertEquals(activity.getString(R.string.invalid_email), error(activity._email));
        assertEquals(required, error(activity._password));
        // A missing country is reported by toast and not as a field error.
        assertEquals(activity.getString(R.string.required_country), ShadowToast.getTextOfLatestToast());
        // Terms are unticked here as well, yet no dialog appears; the terms dialog shows only for
        // the second activity, whose other fields are all valid.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SignupActivity unticked = open("5551002", "a@b.example", false);
        assertFalse(unticked.validate());
        assertEquals(activity.getString(R.string.required_terms), latestDialogMessage());
    }

    @Test
    public void refusedSignupShowsServerMessage() throws Exception {
        // The same mobile is registered first, so the activity's signup is refused with the
        // server's own message.
        signUp("5551003", "other");
        SignupActivity activity = open("5551003", "a@b.example", true);
        activity._SignupButton.performClick();
        assertEquals("This mobile number is already registered.", latestDialogMessage());
        assertTrue(activity._SignupButton.isEnabled());
    }

    @Test
    public void httpFailureShowsSignupError() throws Exception {
        // Stopping the server makes the request itself fail, which shows a toast; finally restarts
        // the server for the tests that follow.
        PortalApiServer.stop();
        try {
            SignupActivity activity = open("5551004", "a@b.example", true);
            activity._SignupButton.performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.error_signup), ShadowToast.getTextOfLatestToast());
            // The button is enabled again after the failure, so the user can retry.
            assertTrue(activity._SignupButton.isEnabled());
        } finally {
            PortalApiServer.start();
        }
    }

    @Test
    public void loginButtonOpensLogin() {
        SignupActivity activity = open("", "", false);
        activity._loginButton.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionsAskedInTurnThenSettings() {
        // Built without open, so no permission is granted and the activity starts by asking;
        // camera is part of the first request.
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(first.requestedPermissions).contains(Manifest.permission.CAMERA));
        // Two results are passed for the first request; the permissions are granted on the shadow
        // first, so later checks in the activity see them as held.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        shadow.grantPermissions(first.requestedPermissions);
        activity.onRequestPermissionsResult(first.requestCode, first.requestedPermissions, granted);
        ShadowActivity.PermissionsRequest phone = shadow.getLastRequestedPermission();
        // Phone state is asked for only after the first group has been granted, as the first
        // permission of a request of its own.
        assertEquals(Manifest.permission.READ_PHONE_STATE, phone.requestedPermissions[0]);

        activity.onRequestPermissionsResult(phone.requestCode, phone.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Denying it leads to the EasyPermissions settings dialog, which is started as an
        // activity.
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        Common.getDeviceIMEI(activity);
        // Common.getDeviceIMEI, run without phone state granted, asks again with request code 999;
        // the empty result after it only has to be handled without throwing.
        assertEquals(999, shadow.getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(999, new String[0], new int[0]);
    }
}
