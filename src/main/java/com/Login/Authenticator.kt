/*
 * Restores an existing sign-in by checking Facebook, Google and then Cognito. Each check that
 * finds a live session writes the provider, token and user id into AppHelper and calls the
 * callback kept in callbackActivity. When several providers have live sessions, the last check to
 * finish leaves its values in AppHelper, and the callback can run more than once. The Google
 * silent refresh and the Amplify session fetch finish through callbacks, so their order is not
 * fixed. Facebook and Google sessions also start the backend sub lookup. Sign-out clears Facebook,
 * then Cognito or Google, before returning to LoginActivity.
 */
package com.Login

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.auth.result.AuthSessionResult
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.auth0.android.jwt.JWT
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.valsaRia.R
import java.util.Locale

private val TAG = "SSS Authenticator"
/**
 * Shared by every check. fetchAuthStatusFromAllProviders sets it, and so does
 * fetchCongitoAuthStatus when it is given a callback. While it is null, a session is stored but no
 * one is told.
 */
private var callbackActivity: AuthenticationCallBackInterface? = null

fun fetchAuthStatusFromAllProviders(activity: Activity, authenticationCallBackInterface: AuthenticationCallBackInterface) {
    Log.d(TAG, "fetchAuthStatusFromAllProviders: ")
    callbackActivity = authenticationCallBackInterface
    fetchFacebookAuthStatus()
    fetchGoogleAuthStatus(activity)
    fetchCongitoAuthStatus()
}

fun fetchGoogleAuthStatus(context: Activity) {
    // These options are only used by the silent refresh below. They ask for an ID token for the
    // server client id, so a refreshed account carries one.
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(context.getString(R.string.server_client_id))
        .requestEmail()
        .build()

    GoogleSignIn.getLastSignedInAccount(context)?.let { account ->
        val id_token = account.idToken!!
        // The token is decoded only to read its subject claim, which becomes the user id.
        val jwt = JWT(id_token)

        Log.d(TAG, "fetchGoogleAuthStatus: id token received")
        Log.d(TAG, "fetchGoogleAuthStatus: id token exp = ${account.isExpired}")

        // An expired account is refreshed first and then rechecked through the same function, so
        // the shared state is only set from a current token. A failed silent sign-in (offline, for
        // example) leaves the account expired and nothing set.
        if (account.isExpired) {
            Log.d(TAG, "fetchGoogleAuthStatus: Silently signing in...")
            // Re-check the status once the silent sign-in has succeeded
            GoogleSignIn.getClient(context, gso).silentSignIn().addOnCompleteListener(context) {
                // A failed refresh ends here silently, so the callback is not called for Google.
                if (it.isSuccessful) fetchGoogleAuthStatus(context)
            }
            return
        }


        AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Google)
        AppHelper.setAccessTokenString(id_token)
        // For example, subject "123" gives the id "Google_123". Facebook ids get the "FB_" prefix
        // instead, so the two providers cannot collide.
        AppHelper.setUserIdSocialNCognito("Google_"+jwt.subject)
        callbackActivity?.onAuthenticatedAfterFetch()
        // The lookup runs on its own thread, so the callback above fires before the Cognito sub is
        // known.
        retrieveCognitoSubAfterSocialSignIn(id_token, "google")
        return
    }

    // if user is not signed in yet
    Log.d(TAG, "fetchGoogleAuthStatus: Google signed in, no account")
}

private fun fetchFacebookAuthStatus() {
    val accessToken: AccessToken?  = AccessToken.getCurrentAccessToken()

    // A missing or expired token leaves AppHelper untouched and calls no callback.
    if (accessToken != null && !accessToken.isExpired) {
        Log.e(TAG, "fetch: facebook user id=${accessToken.userId}" ) // the account id for Facebook
        AppHelper.setUserIdSocialNCognito("FB_"+accessToken.userId)
        AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Facebook)
        AppHelper.setAccessTokenString(accessToken.token)
        Log.d(TAG, "onStart: Facebook token is alive.")
        callbackActivity?.onAuthenticatedAfterFetch()
        // The provider name must lowercase to exactly "facebook", or the lookup discards its
        // reply.
        retrieveCognitoSubAfterSocialSignIn(accessToken.token, AppHelper.SignInIdentityProvider.Facebook.toString().lowercase())
        return;
    }

    Log.d(TAG, "fetchFacebookAuthStatus: not logged in")
}

fun fetchCongitoAuthStatus(callback: AuthenticationCallBackInterface? = null) {
    Log.d(TAG, "fetchCongitoAuthStatus: ")
    // A null argument keeps the callback set by an earlier call instead of clearing it.
    callback?.let { callbackActivity = it }
    val onSuccess =
        Consumer<AuthSession?> { data: AuthSession? ->
            val cognitoAuthSession = data as AWSCognitoAuthSession?
            when (cognitoAuthSession!!.identityId.type) {
                AuthSessionResult.Type.SUCCESS -> {
                    Log.d(TAG, "fetchCongitoAuthStatus: isLogged=${cognitoAuthSession.isSignedIn}")
                    // An identity that is present but not signed in stores nothing.
                    if(!cognitoAuthSession.isSignedIn) return@Consumer
                    Log.i(TAG, "IdentityId: " + cognitoAuthSession.identityId.value)
                    Log.d(TAG, "fetchCongitoAuthStatus: sub=${cognitoAuthSession.userSub.value}")
                    Log.d(TAG, "fetchCongitoAuthStatus: user pool token present=${cognitoAuthSession.userPoolTokens.value?.idToken != null}")
                    AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Cognito)
                    AppHelper.setCognitoSub(cognitoAuthSession.userSub.value)
                    AppHelper.setAccessTokenString(cognitoAuthSession.userPoolTokens.value?.idToken)
                    callbackActivity?.onAuthenticatedAfterFetch()
                    // Attributes are read after the callback, so a user who is later signed out
                    // here has already been reported as authenticated.
                    fetchCognitoAttributes()
                }
                AuthSessionResult.Type.FAILURE -> {
                    Log.i(
                        TAG, "IdentityId not present because: "
                                + cognitoAuthSession.identityId.error.toString()
                    )
                }
                else -> {}
            }
            return@Consumer
        }
    // A failed session fetch is only logged; the callback is not called.
    Amplify.Auth.fetchAuthSession(onSuccess) { Log.e(TAG, it.toString())}
}

private fun fetchCognitoAttributes() {
    Amplify.Auth.fetchUserAttributes(
        { attrs ->
            Log.i("AuthDemo", "User attributes = " + attrs)
            for (a in attrs) {
                // Any value other than "true" signs the user out, and the loop still logs the
                // remaining attributes.
                if(a.key == AuthUserAttributeKey.custom("email_verified") && a.value != "true") {
                    print("Cognito user not confirmed. Signing out")
                    signOutCognito()
                }
                Log.d(TAG, "The key : " + a.key + " value is " + a.value + ".")
            }
        },
        {
            Log.e("AuthDemo", "Failed to fetch user attributes.")
        }
    )
}

fun signOutCognito() {
    Amplify.Auth.signOut(
        { Log.i(TAG, "Cognito Signed out successfully")},
        { error -> Log.e("AuthQuickstart", error.toString()) }
    )
}

/**
 * For example, manufacturer "HTC" with model "htc One" gives "Htc One", while "samsung" with
 * "SM-G991B" gives "Samsung SM-G991B". The prefix test ignores case.
 */
val phoneModel: String
    get() {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

/**
 * Only the first character is upper-cased and the rest is kept as is; null or empty input gives
 * "".
 */
private fun capitalize(s: String?): String {
    if (s == null || s.isEmpty()) {
        return ""
    }
    val first = s[0]
    return if (Character.isUpperCase(first)) {
        s
    } else {
        Character.toUpperCase(first) + s.substring(1)
    }
}

fun signOutFromAllProviders(context: Activity) {
    // The Facebook session is always logged out, whichever provider is active.
    LoginManager.getInstance().logOut()

    // The Cognito branch opens LoginActivity right away, without waiting for the sign-out
    // callback. The Google branch navigates only once signOut completes, whether it succeeded or
    // failed.
    if (AppHelper.getIdentityProvider() == AppHelper.SignInIdentityProvider.Cognito) {
        signOutCognito()
        context.startActivity(Intent(context, LoginActivity::class.java))
        context.finish()
    } else {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.server_client_id))
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(context, gso)

        Log.d("SSSS ", "Preparing sign out")
        client.signOut().addOnCompleteListener(context) {
            Log.d("SSSS ", " SIGN OUT onComplete: ")
            context.startActivity(Intent(context, LoginActivity::class.java))
            context.finish()
        }
    }
}
