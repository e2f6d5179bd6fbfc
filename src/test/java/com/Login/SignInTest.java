/*
 * Drives the sign-in screens end to end under Robolectric. LoginActivity, RegisterUser,
 * SignUpConfirm and ForgotPasswordActivity are built from the intents each screen starts, and
 * results are handed back with receiveResult, because Robolectric only records started activities.
 * Users are created and inspected directly through UserTable, while the Amplify, Facebook and
 * Google sign-ins run against the server that StandInServer starts. signedOutEverywhere clears
 * every provider and AppHelper's state before each test, and noThreadCrashed fails any test whose
 * background thread threw. All waiting goes through await, which idles the main looper until a
 * value appears.
 */
package com.Login;

import static com.valsaRia.Device.ScreenTestSupport.launch;
import static com.valsaRia.Device.ScreenTestSupport.opened;
import static com.valsaRia.Device.ScreenTestSupport.shownAlert;
import static com.valsaRia.Device.ScreenTestSupport.signedInFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ServerURLs;
import com.amplifyframework.core.Amplify;
import com.auth0.android.jwt.JWT;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.standin.StandInServer;
import com.standin.UserTable;
import com.valsaRia.R;
import com.valsaRia.ZonesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String ZONES = "com.valsaRia.ZonesActivity";

    /** An uncaught exception on any thread ends an Android app. */
    private static volatile Throwable crashed;

    /**
     * Runs after each test, so an exception thrown on a background thread fails that test even
     * when every assertion passed.
     */
    @After
    public void noThreadCrashed() {
        assertNull(crashed);
    }

    @Before
    public void signedOutEverywhere() throws Exception {
        crashed = null;
        // The handler is installed before anything starts a thread, so any later uncaught
        // exception is recorded for noThreadCrashed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed = e);
        ServerURLs.base = StandInServer.start();
        CountDownLatch out = new CountDownLatch(1);
        // signOut reports through either of its callbacks. Both count down, so the latch opens
        // whether or not a session existed, and the five-second bound stops the test if neither
        // callback is ever called.
        Amplify.Auth.signOut(out::countDown, e -> out.countDown());
        assertTrue(out.await(5, TimeUnit.SECONDS));
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // AppHelper's provider and sub are reset by hand so that assertions on them see only this
        // test's sign-in.
        AppHelper.setIdentityProvider(null);
        AppHelper.setCognitoSub(null);
    }

    /** Runs the main looper until the value is there (the sign-in stand-ins answer on their own threads). */
    private static <T> T await(Supplier<T> value) {
        // Up to 250 rounds. idleFor only advances the looper's clock by 20 ms, so the real wait
        // comes from the 20 ms sleeps, about five seconds in all, which give other threads time to
        // post their results.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            // Both null and Boolean.FALSE count as not ready, so a supplier of a boolean flag can
            // be waited on as well as one of an object.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    private static String newEmail() {
        // nanoTime gives each call a new address, so signUp is never handed an email from an
        // earlier test.
        return "user" + System.nanoTime() + "@mail.example";
    }

    private static String confirmedUser(String email, String password) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("email", email);
        UserTable.User u = UserTable.signUp("U_" + email.replace('@', '#'), password, attributes);
        UserTable.confirm(u.username, email, UserTable.codeSentTo(email));
        return u.username;
    }

    private static ActivityController<LoginActivity> loginScreen(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup();
    }

    private static Intent startedZones(Activity a) {
        return await(() -> {
            Intent next;
            // Drains every started intent on each poll, dropping the other screens, and returns
            // the first intent whose component is ZonesActivity.
            while ((next = shadowOf(a).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && ZONES.equals(next.getComponent().getClassName())) return next;
            }
            return null;
        });
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity a, Class<?> cls) {
        return await(() -> {
            ShadowActivity.IntentForResult r;
            // Pops intents started for a result until one targets cls. The others are discarded,
            // so each call consumes the queue up to its match.
            while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
                if (r.intent.getComponent() != null && cls.getName().equals(r.intent.getComponent().getClassName())) return r;
            }
            return null;
        });
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** Waits for the newest dialog to be one with this title, and returns it. */
    private static Dialog shownDialog(String title) {
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, so an earlier dialog with the same title no
            // longer counts once another dialog has been shown.
            return d != null && title.equals(text(d, androidx.appcompat.R.id.alertTitle)) ? d : null;
        });
    }

    @Test
    public void registerThenConfirmThenSignInReachesZones() {
        String email = newEmail();
        LoginActivity login = loginScreen(new Intent()).get();
        login.findViewById(R.id.buttonSignUp).performClick();
        // The sign-up button starts RegisterUser for a result. Its intent is reused to build the
        // register screen and later to return that screen's result to login.
        ShadowActivity.IntentForResult toRegister = startedForResult(login, RegisterUser.class);

        RegisterUser register = Robolectric.buildActivity(RegisterUser.class, toRegister.intent).setup().get();
        type(register, R.id.editTextRegEmail, email);
        type(register, R.id.editTextRegUserPassword, "Secret#123");
        register.findViewById(R.id.signUp).performClick();
        ShadowActivity.IntentForResult toConfirm = startedForResult(register, SignUpConfirm.class);
        // Registering passes the email on to the confirm screen as its "email" extra.
        assertEquals(email, toConfirm.intent.getStringExtra("email"));

        // The user is in the pool, refused until confirmed.
        UserTable.User user = UserTable.find(email);
        assertEquals(false, user.confirmed);

        SignUpConfirm confirm = Robolectric.buildActivity(SignUpConfirm.class, toConfirm.intent).setup().get();
        // The code typed is the one UserTable holds for this email, so the confirmation is
        // accepted.
        type(confirm, R.id.editTextConfirmCode, UserTable.codeSentTo(email));
        confirm.findViewById(R.id.confirm_button).performClick();
        Dialog success = shownDialog("Success!");
        ((androidx.appcompat.app.AlertDialog) success).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        // Lets anything the neutral button posted run before the test checks that the confirm
        // screen is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirm.isFinishing());
        assertTrue(user.confirmed);

        // Results are passed back by hand: the confirm screen's result goes to register, which
        // then finishes, and register's result goes to login, which goes on to sign in and open
        // the zone list.
        shadowOf(register).receiveResult(toConfirm.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        assertTrue(register.isFinishing());
        shadowOf(login).receiveResult(toRegister.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());

        startedZones(login);
        assertEquals(AppHelper.SignInIdentityProvider.Cognito, AppHelper.getIdentityProvider());
        assertEquals(user.sub, AppHelper.getCognitoSub());
    }

    @Test
    public void backFromRegisterWithoutResultKeepsLoginScreen() {
        LoginActivity login = loginScreen(new Intent()).get();
        login.findViewById(R.id.buttonSignUp).performClick();
        ShadowActivity.IntentForResult toRegister = startedForResult(login, RegisterUser.class);
        // A cancelled result with no data, as Back gives; login must not finish.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_CANCELED, null);
        assertTrue(!login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheFailureDialog() {
        String email = newEmail();
        confirmedUser(email, "Right#123");
        LoginActivity login = loginScreen(new Intent()).get();
        type(login, R.id.etUserEmail, email);
        type(login, R.id.etPassword, "Wrong#123");
        login.findViewById(R.id.buttonLogIn).performClick();
        Dialog failed = shownDialog("Sign in failed");
        assertEquals("Incorrect Username or Email Address or Password.", text(failed, android.R.id.message));
        assertNull(AppHelper.getIdentityProvider());
    }

    @Test
    public void unconfirmedUserIsRefused() {
        String email = newEmail();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("email", email);
        // The username is a plain "U_" plus the email and the user is never confirmed, so the
        // refusal comes from the missing confirmation and not from the password.
        UserTable.signUp("U_" + email, "Right#123", attributes);
        LoginActivity login = loginScreen(new Intent()).get();
        type(login, R.id.etUserEmail, email);
        type(login, R.id.etPassword, "Right#123");
        login.findViewById(R.id.buttonLogIn).performClick();
        Dialog failed = shownDialog("Sign in failed");
        assertEquals("User is not confirmed.", text(failed, android.R.id.message));
    }

    /** Taps "Forgot password?" and sets New#12345 with the code typed on the screen it opens. */
    private static void resetWith(LoginActivity login, String email, boolean rightCode) {
        login.findViewById(R.id.textViewForgotPassword).performClick();
        ShadowActivity.IntentForResult toForgot = startedForResult(login, ForgotPasswordActivity.class);

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, toForgot.intent).setup().get();
        // The wrong code is the real one with a "0" appended, so it always differs from the code
        // UserTable holds.
        type(forgot, R.id.editTextForgotPasswordCode, UserTable.codeSentTo(email) + (rightCode ? "" : "0"));
        type(forgot, R.id.editTextForgotPasswordPass, "New#12345");
        forgot.findViewById(R.id.forgot_password_button).performClick();
        // The reset screen finishes as soon as the button is tapped. The refusal or the sign-in is
        // reported only after its result reaches login, so callers wait for a dialog or for the
        // zone list.
        assertTrue(forgot.isFinishing());
        shadowOf(login).receiveResult(toForgot.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
    }

    @Test
    public void forgotPasswordThenSignInWithTheNewOne() {
        String email = newEmail();
        confirmedUser(email, "Old#12345");
        LoginActivity login = loginScreen(new Intent()).get();
        type(login, R.id.etUserEmail, email);
        // A wrong code: the wait ends in the refusal, and the password stays.
        resetWith(login, email, false);
        Dialog failed = shownDialog("Setting new password failed");
        assertEquals("Invalid verification code provided, please try again.", text(failed, android.R.id.message));
        assertEquals("Old#12345", UserTable.find(email).password);

        // With the right code the password changes, and login signs in with the new one and
        // reaches the zone list.
        resetWith(login, email, true);
        startedZones(login);
        assertEquals("New#12345", UserTable.find(email).password);
    }

    @Test
    public void googleSignInReachesZonesAndAsksTheAuthApiForTheSub() {
        LoginActivity login = loginScreen(new Intent()).get();
        login.findViewById(R.id.sign_in_google_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, GoogleSignIn.standInChooserResult(signIn, "g@mail.example"));

        startedZones(login);
        assertEquals(AppHelper.SignInIdentityProvider.Google, AppHelper.getIdentityProvider());
        String token = GoogleSignIn.getLastSignedInAccount(login).getIdToken();
        // AppHelper keeps the Google ID token as its access token string.
        assertEquals(token, AppHelper.getAccessTokenString());
        // The sub comes from a later request to the auth API, so the test waits until it is
        // non-empty. UserTable.federatedSub gives the value expected for this provider and token.
        String sub = await(() -> AppHelper.getCognitoSub().isEmpty() ? null : AppHelper.getCognitoSub());
        assertEquals(UserTable.federatedSub("google", token), sub);
    }

    @Test
    public void facebookSignInReachesZonesAndAsksTheAuthApiForTheSub() {
        LoginActivity login = loginScreen(new Intent()).get();
        login.findViewById(R.id.facebookButton).performClick();
        ShadowActivity.IntentForResult fb = shadowOf(login).getNextStartedActivityForResult();
        // A successful result built by LoginManager.standInLoginResult from "4242".
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, LoginManager.standInLoginResult("4242"));

        startedZones(login);
        assertEquals(AppHelper.SignInIdentityProvider.Facebook, AppHelper.getIdentityProvider());
        String token = com.facebook.AccessToken.getCurrentAccessToken().getToken();
        String sub = await(() -> AppHelper.getCognitoSub().isEmpty() ? null : AppHelper.getCognitoSub());
        assertEquals(UserTable.federatedSub("facebook", token), sub);
    }

    /** The browser on the hosted page that "Sign in on the web" opens: the user signs in there; the page's return to the app. */
    private static Intent signedInOnHostedPage(LoginActivity login, String email, String password) throws Exception {
        login.findViewById(R.id.buttonWebSignIn).performClick();
        // The button starts a view intent for the hosted page. The test acts as the browser: it
        // POSTs the form itself and stops at the redirect instead of following it.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(login).getNextStartedActivity().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.getOutputStream().write(("username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // The 302 redirect's Location header is the app's callback, which the test turns back into
        // the view intent a browser would deliver.
        assertEquals(302, page.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
    }

    @Test
    public void aCodeFromTheHostedPageSignsItsUserIn() throws Exception {
        String email = newEmail();
        confirmedUser(email, "Right#123");
        Intent back = signedInOnHostedPage(loginScreen(new Intent()).get(), email, "Right#123");

        // A new login screen started with the callback intent handles its code and signs the user
        // in.
        startedZones(loginScreen(back).get());
        assertEquals(AppHelper.SignInIdentityProvider.Cognito, AppHelper.getIdentityProvider());
        assertEquals(UserTable.find(email).sub, AppHelper.getCognitoSub());
        // The email claim is read from the access token JWT, which ties the token to the signed-in
        // user.
        assertEquals(email, new JWT(AppHelper.getAccessTokenString()).getClaim("email").asString());
    }

    @Test
    public void aMadeUpCodeFromTheHostedPageStaysOnTheLoginScreen() throws Exception {
        // This code comes from no sign-in, so login opens no zone list and shows an alert instead.
        staysOnLoginScreen(loginScreen(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://callback?code=8c1e04a7-web"))).get());
        shownAlert("Something went wrong");
    }

    @Test
    public void withTheServersDownConfirmingShowsTheFailureAndGoogleSignInGoesOn() throws Exception {
        // With the server stopped, the confirm screen shows its failure dialog, yet Google sign-in
        // still opens the zone list.
        StandInServer.stop();
        try {
            SignUpConfirm confirm = Robolectric.buildActivity(SignUpConfirm.class, new Intent()
                    .putExtra("name", "U_a").putExtra("email", "a@mail.example")).setup().get();
            type(confirm, R.id.editTextConfirmCode, "123456");
            confirm.findViewById(R.id.confirm_button).performClick();
            shownDialog("Confirmation failed");

            LoginActivity login = loginScreen(new Intent()).get();
            login.findViewById(R.id.sign_in_google_button).performClick();
            Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
            shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, GoogleSignIn.standInChooserResult(signIn, "g@mail.example"));
            startedZones(login);
            // The auth API's sub is asked for on a thread of its own: its failure is logged, not a crash.
            await(() -> crashed != null || !ShadowLog.getLogsForTag("SSS AWSService").isEmpty());
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void storedSessionIsRestoredOnStart() throws Exception {
        String email = newEmail();
        confirmedUser(email, "Right#123");
        CountDownLatch in = new CountDownLatch(1);
        // Signs in through Amplify directly, before any screen exists, so that a stored session is
        // left behind.
        Amplify.Auth.signIn(email, "Right#123", r -> in.countDown(), e -> { });
        assertTrue(in.await(5, TimeUnit.SECONDS));

        LoginActivity login = loginScreen(new Intent()).get();
        // Nothing is typed; the session check that runs on start is enough to open the zone list.
        startedZones(login);
        assertEquals(AppHelper.SignInIdentityProvider.Cognito, AppHelper.getIdentityProvider());
        assertEquals(UserTable.find(email).sub, AppHelper.getCognitoSub());
    }

    /** Taps "Sign out" in the options menu of the zone list's action bar; the login screen it opens. */
    private static LoginActivity signOut(ZonesActivity zones) throws InterruptedException {
        Toolbar bar = zones.findViewById(androidx.appcompat.R.id.action_bar);
        // Clicks the menu item through the Toolbar that appcompat's action_bar id finds; true
        // means the item was handled.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.signOut, 0));
        LoginActivity login = opened(zones, LoginActivity.class);
        assertTrue(zones.isFinishing());
        return login;
    }

    /** The login screen's session check (it runs on start) finds no one signed in: no zone list opens. */
    private static void staysOnLoginScreen(LoginActivity login) throws InterruptedException {
        // Fifty rounds of 100 ms of looper time and 20 ms of sleep, about one second of real time,
        // give the session check time to finish before the test checks that nothing opened.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Other started screens are allowed; only ZonesActivity fails the check.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(ZONES, next.getComponent().getClassName());
        }
        assertTrue(!login.isFinishing());
    }

    @Test
    public void cognitoAndGoogleUsersSignOutOnTheZoneListAndANewStartStaysOnTheLoginScreen() throws Exception {
        // A Cognito user signed in from the launcher signs out, and then a fresh launch finds no
        // session.
        staysOnLoginScreen(signOut(signedInFromLauncher(newEmail(), "Right#123")));
        staysOnLoginScreen(launch());

        // The same for Google: sign in, open the zone list, sign out, then check that a fresh
        // launch stays on the login screen.
        LoginActivity login = launch();
        login.findViewById(R.id.sign_in_google_button).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, GoogleSignIn.standInChooserResult(signIn, "g@mail.example"));
        staysOnLoginScreen(signOut(opened(login, ZonesActivity.class)));
        staysOnLoginScreen(launch());
    }

    @Test
    public void serverRequestsRegisterAndLoginReachTheAppServer() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String email = newEmail();
        // One-element arrays let the lambdas write results that the test then reads.
        String[] registerError = {null};
        boolean[] registered = {false};
        new ServerRequests(screen).storeUserDataInBackground(new User(0, "pw1", email), err -> {
            registerError[0] = err;
            registered[0] = true;
        });
        // The flag is awaited rather than the message, because await stops only at a value that is
        // neither null nor false, and the message can be null.
        await(() -> registered[0]);
        assertEquals("Registered", registerError[0]);
        User[] loggedIn = {null};
        new ServerRequests(screen).fetchUserDataInBackground(new User(0, "pw1", email), u -> loggedIn[0] = u);
        User back = await(() -> loggedIn[0]);
        assertEquals(email, back.getUserEmail());

        boolean[] refused = {false};
        // wrong starts as a non-null User, so the assertNull below proves the callback ran and
        // passed null; refused is the flag that is awaited instead.
        User[] wrong = {new User(0, "", "")};
        new ServerRequests(screen).fetchUserDataInBackground(new User(0, "bad", email), u -> { wrong[0] = u; refused[0] = true; });
        await(() -> refused[0]);
        assertNull(wrong[0]);
    }
}
