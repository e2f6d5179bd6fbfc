// Stand-in for Amplify v1's Cognito auth plugin (com.amplifyframework:aws-auth-cognito), which
// needs the Cognito service. It keeps the Amplify v1 behaviour the app relies on over the
// in-memory user pool com.standin.UserTable (shared with the web stand-in's verification
// endpoint): sign-up reports isSignUpComplete with a code mailed for confirmation, an unconfirmed
// user or a wrong password is refused, the session lives until signOut, fetchUserAttributes gives
// email_verified. Results are delivered on a worker thread, as the real plugin does.
package com.amplifyframework.auth.cognito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.AuthCodeDeliveryDetails;
import com.amplifyframework.auth.AuthDevice;
import com.amplifyframework.auth.AuthException;
import com.amplifyframework.auth.AuthPlugin;
import com.amplifyframework.auth.AuthProvider;
import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.AuthUser;
import com.amplifyframework.auth.AuthUserAttribute;
import com.amplifyframework.auth.AuthUserAttributeKey;
import com.amplifyframework.auth.options.AuthConfirmResetPasswordOptions;
import com.amplifyframework.auth.options.AuthConfirmSignInOptions;
import com.amplifyframework.auth.options.AuthConfirmSignUpOptions;
import com.amplifyframework.auth.options.AuthResendSignUpCodeOptions;
import com.amplifyframework.auth.options.AuthResendUserAttributeConfirmationCodeOptions;
import com.amplifyframework.auth.options.AuthResetPasswordOptions;
import com.amplifyframework.auth.options.AuthSignInOptions;
import com.amplifyframework.auth.options.AuthSignOutOptions;
import com.amplifyframework.auth.options.AuthSignUpOptions;
import com.amplifyframework.auth.options.AuthUpdateUserAttributeOptions;
import com.amplifyframework.auth.options.AuthUpdateUserAttributesOptions;
import com.amplifyframework.auth.options.AuthWebUISignInOptions;
import com.amplifyframework.auth.result.AuthResetPasswordResult;
import com.amplifyframework.auth.result.AuthSessionResult;
import com.amplifyframework.auth.result.AuthSignInResult;
import com.amplifyframework.auth.result.AuthSignUpResult;
import com.amplifyframework.auth.result.AuthUpdateAttributeResult;
import com.amplifyframework.auth.result.step.AuthNextResetPasswordStep;
import com.amplifyframework.auth.result.step.AuthNextSignInStep;
import com.amplifyframework.auth.result.step.AuthNextSignUpStep;
import com.amplifyframework.auth.result.step.AuthResetPasswordStep;
import com.amplifyframework.auth.result.step.AuthSignInStep;
import com.amplifyframework.auth.result.step.AuthSignUpStep;
import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;
import com.standin.UserTable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the Cognito auth plugin over the in-memory com.standin.UserTable. Sign-up, confirmation,
 * sign-in, password reset and attribute reads run one at a time on a single daemon worker thread
 * and answer through the given consumers. The calls the app does not make fail at once on the
 * caller's thread. The session is only the signedIn and idToken fields, so it ends with signOut or
 * with the process, unlike the real plugin, which keeps its tokens stored across restarts.
 */
public final class AWSCognitoAuthPlugin extends AuthPlugin<Void> {
    private static final String SERVICE = " (Service: AmazonCognitoIdentityProvider; Status Code: 400; Error Code: ";

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "cognito-standin");
        t.setDaemon(true);
        return t;
    });
    private String region;
    /** The signed-in user and its id token (the session the real plugin keeps in its token cache). */
    private UserTable.User signedIn;
    private String idToken;
    /** The user whose password reset is under way (v1's confirmResetPassword names no user). */
    private UserTable.User resetting;

    @Override
    public String getPluginKey() {
        return "awsCognitoAuthPlugin";
    }

    @Override
    public void configure(JSONObject pluginConfiguration, Context context) throws AmplifyException {
        JSONObject pool = pluginConfiguration.optJSONObject("CognitoUserPool");
        JSONObject def = pool == null ? null : pool.optJSONObject("Default");
        if (def == null || def.optString("PoolId").isEmpty()) {
            throw new AmplifyException("Missing CognitoUserPool.Default in the auth configuration",
                    "Check res/raw/amplifyconfiguration.json");
        }
        region = def.optString("Region", "us-east-1");
    }

    @Override
    public Void getEscapeHatch() {
        // The escape hatch is always null in this stub, while the real v1 plugin hands out its
        // underlying AWSMobileClient.
        return null;
    }

    @Override
    public String getVersion() {
        // A fixed version string, where the real plugin reports the version of the library build
        // it ships in.
        return "1.37.2-standin";
    }

    private static AuthException serviceError(String code, String message) {
        return new AuthException(message, new Exception(message + SERVICE + code + ")"), "See the attached service exception for more details.");
    }

    private static String mask(String email) {
        if (email == null || email.indexOf('@') < 1) return email;
        return email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    @Override
    public void signUp(String username, String password, AuthSignUpOptions options,
                       Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            // Only a password shorter than eight characters is refused here, whereas Cognito
            // applies the password policy configured on the user pool and may refuse other
            // passwords too.
            if (password == null || password.length() < 8) {
                onError.accept(new AuthException.InvalidPasswordException(new Exception(
                        "Password did not conform with policy: Password not long enough" + SERVICE + "InvalidPasswordException)")));
                return;
            }
            Map<String, String> attributes = new HashMap<>();
            for (AuthUserAttribute a : options.getUserAttributes()) {
                attributes.put(a.getKey().getKeyString(), a.getValue());
            }
            UserTable.User u = UserTable.signUp(username, password, attributes);
            if (u == null) {
                onError.accept(new AuthException.UsernameExistsException(new Exception(
                        "User already exists" + SERVICE + "UsernameExistsException)")));
                return;
            }
            AuthCodeDeliveryDetails details = new AuthCodeDeliveryDetails(mask(u.email()), AuthCodeDeliveryDetails.DeliveryMedium.EMAIL, "email");
            // Amplify v1 reports the sign-up as complete once the user exists; it is confirmed later.
            onSuccess.accept(new AuthSignUpResult(true,
                    new AuthNextSignUpStep(AuthSignUpStep.CONFIRM_SIGN_UP_STEP, Collections.emptyMap(), details),
                    new AuthUser(u.sub, u.username)));
        });
    }

    @Override
    public void confirmSignUp(String username, String confirmationCode, AuthConfirmSignUpOptions options,
                              Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        confirmSignUp(username, confirmationCode, onSuccess, onError);
    }

    @Override
    public void confirmSignUp(String username, String confirmationCode,
                              Consumer<AuthSignUpResult> onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            UserTable.User u = UserTable.find(username);
            if (u != null && UserTable.confirm(u.username, null, confirmationCode)) {
                onSuccess.accept(new AuthSignUpResult(true,
                        new AuthNextSignUpStep(AuthSignUpStep.DONE, Collections.emptyMap(), null),
                        new AuthUser(u.sub, u.username)));
            } else {
                onError.accept(new AuthException.CodeMismatchException(new Exception(
                        "Invalid verification code provided, please try again." + SERVICE + "CodeMismatchException)")));
            }
        });
    }

    @Override
    public void signIn(String username, String password, AuthSignInOptions options,
                       Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        signIn(username, password, onSuccess, onError);
    }

    @Override
    public void signIn(String username, String password,
                       Consumer<AuthSignInResult> onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            UserTable.User u = UserTable.find(username);
            if (u == null) {
                onError.accept(new AuthException.UserNotFoundException(new Exception("User does not exist." + SERVICE + "UserNotFoundException)")));
            } else if (u.password == null || !u.password.equals(password)) {
                onError.accept(new AuthException.NotAuthorizedException(new Exception("Incorrect username or password." + SERVICE + "NotAuthorizedException)")));
            } else if (!u.confirmed) {
                onError.accept(new AuthException.UserNotConfirmedException(new Exception("User is not confirmed." + SERVICE + "UserNotConfirmedException)")));
            } else {
                try {
                    idToken = UserTable.idToken(u, region);
                } catch (Exception e) {
                    onError.accept(new AuthException.UnknownException(e));
                    return;
                }
                signedIn = u;
                onSuccess.accept(new AuthSignInResult(true,
                        new AuthNextSignInStep(AuthSignInStep.DONE, Collections.emptyMap(), null)));
            }
        });
    }

    @Override
    public void fetchAuthSession(Consumer<AuthSession> onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            UserTable.User u = signedIn;
            if (u == null) {
                AuthException out = new AuthException.SignedOutException();
                onSuccess.accept(new AWSCognitoAuthSession(false, AuthSessionResult.failure(out),
                        AuthSessionResult.failure(out), AuthSessionResult.failure(out)));
            } else {
                onSuccess.accept(new AWSCognitoAuthSession(true,
                        AuthSessionResult.success(region + ":" + u.sub),
                        AuthSessionResult.success(u.sub),
                        AuthSessionResult.success(new AWSCognitoUserPoolTokens(idToken))));
            }
        });
    }

    @Override
    public void fetchUserAttributes(Consumer<List<AuthUserAttribute>> onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            UserTable.User u = signedIn;
            if (u == null) {
                onError.accept(new AuthException.SignedOutException());
                return;
            }
            List<AuthUserAttribute> list = new ArrayList<>();
            synchronized (UserTable.class) {
                for (Map.Entry<String, String> e : u.attributes.entrySet()) {
                    list.add(new AuthUserAttribute(AuthUserAttributeKey.custom(e.getKey()), e.getValue()));
                }
            }
            onSuccess.accept(list);
        });
    }

    @Override
    public void resetPassword(String username, AuthResetPasswordOptions options,
                              Consumer<AuthResetPasswordResult> onSuccess, Consumer<AuthException> onError) {
        resetPassword(username, onSuccess, onError);
    }

    @Override
    public void resetPassword(String username, Consumer<AuthResetPasswordResult> onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            UserTable.User u = UserTable.startReset(username);
            if (u == null) {
                onError.accept(new AuthException.UserNotFoundException(new Exception("Username/client id combination not found." + SERVICE + "UserNotFoundException)")));
                return;
            }
            resetting = u;
            onSuccess.accept(new AuthResetPasswordResult(false, new AuthNextResetPasswordStep(
                    AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE, Collections.emptyMap(),
                    new AuthCodeDeliveryDetails(mask(u.email()), AuthCodeDeliveryDetails.DeliveryMedium.EMAIL, "email"))));
        });
    }

    @Override
    public void confirmResetPassword(String newPassword, String confirmationCode, AuthConfirmResetPasswordOptions options,
                                     Action onSuccess, Consumer<AuthException> onError) {
        confirmResetPassword(newPassword, confirmationCode, onSuccess, onError);
    }

    @Override
    public void confirmResetPassword(String newPassword, String confirmationCode, Action onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            if (UserTable.confirmReset(resetting, confirmationCode, newPassword)) {
                resetting = null;
                onSuccess.call();
            } else {
                onError.accept(new AuthException.CodeMismatchException(new Exception(
                        "Invalid verification code provided, please try again." + SERVICE + "CodeMismatchException)")));
            }
        });
    }

    @Override
    public AuthUser getCurrentUser() {
        UserTable.User u = signedIn;
        return u == null ? null : new AuthUser(u.sub, u.username);
    }

    @Override
    public void signOut(Action onSuccess, Consumer<AuthException> onError) {
        worker.execute(() -> {
            signedIn = null;
            idToken = null;
            onSuccess.call();
        });
    }

    @Override
    public void signOut(AuthSignOutOptions options, Action onSuccess, Consumer<AuthException> onError) {
        signOut(onSuccess, onError);
    }

    // Not used by the app: refused as the stand-in offers no such service.
    private static AuthException unsupported() {
        return new AuthException("Not offered by the Cognito stand-in", "Use the calls the app makes");
    }

    /**
     * Each of these refuses at once, on the calling thread and without the worker, where the real
     * plugin would call the service and answer later.
     */
    @Override public void resendSignUpCode(String u, AuthResendSignUpCodeOptions o, Consumer<AuthSignUpResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void resendSignUpCode(String u, Consumer<AuthSignUpResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void confirmSignIn(String c, AuthConfirmSignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void confirmSignIn(String c, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void signInWithSocialWebUI(AuthProvider p, Activity a, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void signInWithSocialWebUI(AuthProvider p, Activity a, AuthWebUISignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void signInWithWebUI(Activity a, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void signInWithWebUI(Activity a, AuthWebUISignInOptions o, Consumer<AuthSignInResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    /**
     * Does nothing in this stub, while the real plugin completes a hosted web sign-in from the
     * returned intent.
     */
    @Override public void handleWebUISignInResponse(Intent intent) { }
    @Override public void rememberDevice(Action s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void forgetDevice(Action s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void forgetDevice(AuthDevice d, Action s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void fetchDevices(Consumer<List<AuthDevice>> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void updatePassword(String o, String n, Action s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void updateUserAttribute(AuthUserAttribute a, AuthUpdateUserAttributeOptions o, Consumer<AuthUpdateAttributeResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void updateUserAttribute(AuthUserAttribute a, Consumer<AuthUpdateAttributeResult> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void updateUserAttributes(List<AuthUserAttribute> a, AuthUpdateUserAttributesOptions o, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void updateUserAttributes(List<AuthUserAttribute> a, Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void resendUserAttributeConfirmationCode(AuthUserAttributeKey k, AuthResendUserAttributeConfirmationCodeOptions o, Consumer<AuthCodeDeliveryDetails> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void resendUserAttributeConfirmationCode(AuthUserAttributeKey k, Consumer<AuthCodeDeliveryDetails> s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void confirmUserAttribute(AuthUserAttributeKey k, String c, Action s, Consumer<AuthException> e) { e.accept(unsupported()); }
    @Override public void deleteUser(Action s, Consumer<AuthException> e) { e.accept(unsupported()); }
}
