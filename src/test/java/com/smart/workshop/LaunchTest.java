/*
 * Robolectric tests for how the launcher screen routes on the login held in AppGlobal, plus static
 * helpers that the other test classes import. login makes a Login by parsing JSON with Gson, so
 * tests get a filled object without setters. waitFor pumps the main looper until an asynchronous
 * reply has been handled. signUp registers an account with PortalApiServer through the app's own
 * ApiService interface. Each routing test stores a login in AppGlobal before SplashActivity is
 * built, since that stored value alone decides where the screen goes.
 */
package com.smart.workshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.smart.workshop.api.ApiService;
import com.smart.workshop.api.model.requests.Signup;
import com.smart.workshop.api.model.responses.Login;
import com.smart.workshop.manager.SharedPreferenceManager;

import com.smart.workshop.stubs.PortalApiServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Job 1: the launcher activity picks the portal or the log-in screen from the stored login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The JSON is built by concatenation and Gson fills the fields; a null key is written as a
     * JSON null rather than quoted text, so login(7, "key") parses
     * {"result":1,"user":{"entityId":7,"securityKey":"key"}} while login(7, null) leaves
     * securityKey null.
     */
    static Login login(int entityId, String key) {
        return new Gson().fromJson("{\"result\":1,\"user\":{\"entityId\":" + entityId
                + ",\"securityKey\":" + (key == null ? "null" : "\"" + key + "\"") + "}}", Login.class);
    }

    /** Runs the main looper until the condition holds (Retrofit posts its callbacks there), 10 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds costs no
        // sleep; 200 rounds of 50 ms make up the budget.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            // Idling runs whatever is queued on the main looper; the sleep gives the background
            // network thread time to answer before the next pass.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Checked once more after the loop so that a timeout fails the test instead of returning
        // quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Registers an account at the API stand-in and returns its entity id. */
    static int signUp(String mobile, String password) throws Exception {
        // The server is started before every signup, so the call reaches it even after a test has
        // stopped it.
        PortalApiServer.start();
        Signup request = new Signup();
        request.setMobile(mobile);
        request.setPassword(password);
        // execute runs the call on this thread, so no looper pumping is needed here; result from
        // the response body is what callers use as the new entity id.
        return new Retrofit.Builder().baseUrl("https://api.garage-portal.example/api/")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ApiService.class).singup(request).execute().body().getResult();
    }

    /**
     * setup takes SplashActivity through create, start and resume with the package's launcher
     * intent; the helper returns whatever it started at once, or null if nothing has started yet.
     */
    private Intent launch() {
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.smart.workshop");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void storedLoginOpensPortalAfterDelay() {
        AppGlobal.setLoginResponse(login(7, "key"));
        // With a valid stored login nothing starts at once, and the portal opens only after the
        // main looper is advanced by 3000 ms.
        assertNull(launch());
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        // launch returns only the intent and not the activity, so the delayed start is read from
        // the application's shadow.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebsiteActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedOutConditionsOpenLoginAtOnce() {
        // Five logged-out shapes: no Login, a Login with no user, entity id 0, an empty key and a
        // null key; each must open LoginActivity straight away, so launch returns a non-null
        // intent.
        Login[] loggedOut = {null, new Login(), login(0, "key"), login(7, ""), login(7, null)};
        for (Login stored : loggedOut) {
            AppGlobal.setLoginResponse(stored);
            assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
        }
    }

    @Test
    public void backDuringDelayCancelsPortal() {
        AppGlobal.setLoginResponse(login(7, "key"));
        // Pressing back before the delay runs out must finish the splash and leave nothing started
        // once 3000 ms have passed.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void storedLoginSurvivesRestart() {
        // Saved to preferences while the in-memory copy is cleared, so entity id 9 can come back
        // only through AppGlobal.onCreate reading the stored login.
        new SharedPreferenceManager(RuntimeEnvironment.getApplication()).saveLoginResponse(login(9, "k9"));
        AppGlobal.setLoginResponse(null);
        // An anonymous subclass can call the protected attachBaseContext, which gives onCreate a
        // Context without Robolectric creating this instance.
        new AppGlobal() {
            { attachBaseContext(RuntimeEnvironment.getApplication()); }
        }.onCreate();
        assertEquals(9, AppGlobal.getLoginResponse().getUser().getEntityId());
    }
}
