/*
 * Robolectric tests for LoginActivity against PortalApiServer: a good login, empty fields, a
 * refused login, an unreachable server, and the forgot-password, menu and sign-up links. open
 * builds a resumed activity and fills its username and password fields. Each test then clicks a
 * view and reads the result from Robolectric shadows: started intents, field errors, alert dialogs
 * or toasts. Tests that use the network create their account with LaunchTest.signUp and wait with
 * LaunchTest.waitFor, because the reply is handled through a callback on the main looper. Each
 * test uses its own mobile number, so accounts made by earlier tests do not get in the way.
 */
package com.smart.workshop;

import static com.smart.workshop.LaunchTest.signUp;
import static com.smart.workshop.LaunchTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.smart.workshop.manager.SharedPreferenceManager;
import com.smart.workshop.stubs.PortalApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 4 and 5: log in, forgot password and the public menu page. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private LoginActivity open(String user, String password) {
        // setup runs create, start and resume, so the views exist before their text is set.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_username)).setText(user);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        return activity;
    }

    @Test
    public void loginKeepsUserAndOpensPortal() throws Exception {
        // The entity id from signup is compared below with the one AppGlobal holds after login.
        int entityId = signUp("5550001", "secret");
        LoginActivity activity = open("5550001", "secret");
        activity.findViewById(R.id.btn_login).performClick();
        // Finishing shows that the reply has been handled; reading the started intent before that
        // would race the callback.
        waitFor(() -> activity.isFinishing());
        assertEquals(WebsiteActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(entityId, AppGlobal.getLoginResponse().getUser().getEntityId());
        // The security key in memory must match the one saved in shared preferences, so a
        // successful login is both kept in AppGlobal and persisted.
        assertEquals(AppGlobal.getLoginResponse().getUser().getSecurityKey(),
                new SharedPreferenceManager(activity).getLoginResponse().getUser().getSecurityKey());
    }

    @Test
    public void emptyFieldsAreRequired() {
        LoginActivity activity = open("", "");
        activity.findViewById(R.id.btn_login).performClick();
        String required = activity.getString(R.string.required);
        assertEquals(required, ((EditText) activity.findViewById(R.id.input_username)).getError().toString());
        assertEquals(required, ((EditText) activity.findViewById(R.id.input_password)).getError().toString());
        // No dialog at all shows that the blank fields were rejected before any request or
        // progress dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void refusedLoginShowsServerMessage() throws Exception {
        signUp("5550002", "secret");
        LoginActivity activity = open("5550002", "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        // While the call runs the progress dialog is the latest alert, so waiting for anything
        // else catches the server's message; a null latest dialog also ends the wait, since null
        // is never an instance.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid user name or password.", shadowOf(dialog).getMessage().toString());
        // The button is enabled again after a refusal so that the user can retry, and no screen
        // has been opened.
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void httpFailureShowsInvalidLogin() throws Exception {
        // With the server stopped the HTTP call itself fails, which shows a toast instead of a
        // dialog; the finally block starts the server again so later tests can still reach it.
        PortalApiServer.stop();
        try {
            LoginActivity activity = open("5550003", "secret");
            activity.findViewById(R.id.btn_login).performClick();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.invalid_login), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
        } finally {
            PortalApiServer.start();
        }
    }

    @Test
    public void forgotPasswordOpensItsPage() {
        LoginActivity activity = open("", "");
        activity.findViewById(R.id.tv_forgot_password).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebsiteActivity.class.getName(), intent.getComponent().getClassName());
        // The page to open is carried by the intent action, and WebsiteActivity picks the
        // forgot-password page from it.
        assertEquals(activity.getString(R.string.action_forgot_password), intent.getAction());
    }

    @Test
    public void menuItemOpensPublicPage() {
        LoginActivity activity = open("", "");
        // clickMenuItem calls the options-item handler directly, with no menu having to be opened
        // first.
        shadowOf(activity).clickMenuItem(R.id.menu_home);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.action_menu_item), intent.getAction());
        // The menu item passes its page through the URL extra, together with the menu action.
        assertEquals(activity.getString(R.string.home_page_url), intent.getStringExtra("URL"));
    }

    @Test
    public void signUpButtonOpensSignup() {
        LoginActivity activity = open("", "");
        activity.findViewById(R.id.btn_signup).performClick();
        assertEquals(SignupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
