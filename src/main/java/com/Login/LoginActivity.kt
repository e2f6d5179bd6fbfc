/*
 * Runs the sign-in screen and sends an authenticated user on to ZonesActivity. There are five ways
 * in: typed credentials through Amplify Auth, Google Sign-In, the Facebook SDK button, a hosted
 * web login page, and a password reset. Results from the other screens come back through
 * onActivityResult and are keyed by request code: 1 for registration or sign-up confirmation, 3
 * for the forgot-password screen, and RC_GET_TOKEN for Google. The hosted page returns through a
 * redirect that onResume picks up. Amplify callbacks and the token request run off the main
 * thread, so any dialog or view work they do is posted back with runOnUiThread.
 */
package com.Login

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.PreferenceHelper
import com.amplifyframework.auth.result.step.AuthResetPasswordStep
import com.amplifyframework.core.Amplify
import com.auth0.android.jwt.JWT
import com.obvatix.PopupHandler
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText
import com.valsaRia.R
import com.valsaRia.ZonesActivity

import kotlin.concurrent.thread
import kotlin.system.exitProcess
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : Activity(), View.OnClickListener, AuthenticationCallBackInterface {
    private val TAG = "SSSS LoginActivity"

    /**
     * Built in onCreate and used later by onClick to get the Google sign-in intent. onClick must
     * therefore not run before onCreate.
     */
    private var mGoogleSignInClient: GoogleSignInClient? = null

    /**
     * Kept as a field so the OK button's listener can dismiss the same dialog it belongs to.
     */
    private var userDialog: AlertDialog? = null
    /**
     * Holds at most one progress dialog. showWaitDialog closes the old one before it creates a new
     * one.
     */
    private var waitDialog: ProgressDialog? = null

    /**
     * Created when the activity is constructed. It has to exist before setUpFacebookButton
     * registers with it and before onActivityResult forwards results to it.
     */
    var callbackManager: CallbackManager = CallbackManager.Factory.create()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        validateServerClientID();
        // Asking for an ID token tied to the server client ID means the signed-in account carries
        // a token the backend can check, not just a profile.
        val signInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build()
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, signInOptions)

        // This is to handle custom sign button of Google
        findViewById<View>(R.id.sign_in_google_button).setOnClickListener(this)

        //FB Login
        FacebookSdk.sdkInitialize(applicationContext)
        val loginButton = findViewById<LoginButton>(R.id.login_button)
        loginButton.setReadPermissions(listOf("email"))
        setUpFacebookButton()
    }


    override fun onStart() {
        super.onStart()
        // The overlay covers the form for 3000 ms while the auth status check below runs. The
        // Handler is created on the main thread, so the hide also runs there.
        findViewById<View>(R.id.loadingScreen).visibility = View.VISIBLE
        Handler().postDelayed({
            findViewById<View>(R.id.loadingScreen).visibility = View.GONE
        }, 3000)
        fetchAuthStatusFromAllProviders(this, this)

    }

    /**
     * Going back from this screen does not return to a previous activity. It moves the task to the
     * background and ends the whole process.
     */
    override fun onBackPressed() {
        this.moveTaskToBack(true)
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(1)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook result must be forwarded first. Without it, the callback registered in
        // setUpFacebookButton never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)

        Log.e(TAG, "onActivityResult: The request code =" + requestCode)

        when (requestCode) {
            // Request code 1 covers both the registration screen and SignUpConfirm, which
            // alreadyGotCode starts.
            1 -> {
                //returned from new user registration screen
                Log.d(TAG, "onActivityResult: name =" + data?.getStringExtra("name"))

                if (resultCode == Activity.RESULT_OK && data != null) {
                    // we will populate user name and password and do auto login
                    var name = data.getStringExtra("name")
                    if (name!!.isNotEmpty()) {
                        findViewById<EditText>(R.id.etUserEmail).setText(name)
                        findViewById<TextInputEditText>(R.id.etPassword).setText("")
                        findViewById<TextInputEditText>(R.id.etPassword).requestFocus()
                    } else {
                        name = ""
                    }

                    var userPass = data.getStringExtra("password")
                    // If the returning screen sent no password, the one stored under "USER PASS"
                    // is used instead. Sign-in below is automatic only when both name and password
                    // end up non-empty.
                    if (userPass.isNullOrEmpty()) {
                        userPass = PreferenceHelper.read(
                            "USER PASS",
                            ""
                        )
                    }

                    if (userPass!!.isNotEmpty()) {
                        findViewById<TextInputEditText>(R.id.etPassword).setText(userPass)
                    } else {
                        userPass = ""
                    }
                    if (name.isNotEmpty() && userPass.isNotEmpty()) {
                        signInCognito(name, userPass)
                    }
                }
            }
            // This branch is the return from the forgot-password screen, which forgotPassword
            // starts with code 3.
            3 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val pass = data.getStringExtra("newPass")
                    val code = data.getStringExtra("code")
                    val username = data.getStringExtra("name")
                    // Both the new password and the confirmation code must be non-null and
                    // non-empty. Otherwise nothing happens and no dialog appears.
                    if (pass!=null && code!=null && pass.isNotEmpty() && code.isNotEmpty() ) {
                        showWaitDialog("Setting new password...")
                        Amplify.Auth.confirmResetPassword(
                            pass, code,
                            {
                                Log.i(TAG, "New password confirmed")
                                // After the reset is confirmed, the user is signed in right away
                                // with the new password, under the name that screen sent back.
                                runOnUiThread { signInCognito(username!!, pass) }
                            },
                            { error ->
                                Log.e(TAG, error.toString())
                                runOnUiThread { showDialogMessage("Setting new password failed", AppHelper.formatException(error)) }
                            }
                        )
                    }
                }

            }
            // The Google sign-in intent returns here. Failure is found inside handleSignInResult,
            // which is why resultCode is not checked.
            RC_GET_TOKEN -> {
                val task: Task<GoogleSignInAccount> =
                    GoogleSignIn.getSignedInAccountFromIntent(data)
                handleSignInResult(task)

            }
        }
    }

    private fun setUpFacebookButton() {
        val loginButton = findViewById<LoginButton>(R.id.login_button)
        // The callback fires only because onActivityResult forwards results to callbackManager.
        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d(TAG, "FB on Success: ")
                Log.d(TAG, "onSuccess: accessToken received")
                Log.d(TAG, "onSuccess: accessToken exp=" + loginResult.accessToken.expires)
                Log.d(TAG, "onSuccess: id=" + loginResult.accessToken.userId)

                // The Facebook user ID gets an "FB_" prefix before it is stored, so it can be told
                // apart from other kinds of user IDs. The provider and raw access token are stored
                // next to it.
                AppHelper.setUserIdSocialNCognito("FB_" + loginResult.accessToken.userId)
                AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Facebook)
                AppHelper.setAccessTokenString(loginResult.accessToken.token)
                retrieveCognitoSubAfterSocialSignIn(loginResult.accessToken.token, "facebook")
                // The zones screen is started as soon as the backend lookup has been asked for.
                // The Facebook path does not wait for a result here.
                launchUser()
            }

            override fun onCancel() {
                Log.d(TAG, "onCancel: ")
            }

            override fun onError(exception: FacebookException) {
                Log.d(TAG, "onError: ")
            }
        })
    }

    /**
     * Empties both fields and returns focus to the email field.
     */
    private fun clearInput() {
        findViewById<EditText>(R.id.etUserEmail).setText("")
        findViewById<EditText>(R.id.etUserEmail).requestFocus()
        findViewById<TextInputEditText>(R.id.etPassword).setText("")
    }

    private fun showWaitDialog(message: String) {
        closeWaitDialog()
        waitDialog = ProgressDialog(this)
        waitDialog!!.setTitle(message)
        waitDialog!!.show()
    }

    private fun showDialogMessage(title: String, body: String) {
        // Any progress dialog is closed first, so an error message never sits underneath a
        // spinner.
        closeWaitDialog()
        val builder = AlertDialog.Builder(
            this
        )
        builder.setTitle(title).setMessage(body)
            .setNeutralButton("OK") { dialogInterface: DialogInterface, _: Int ->
                try {
                    // If the dialog is already gone or was never set, the exception is swallowed
                    // and the button does nothing more.
                    userDialog!!.dismiss()
                } catch (e: Exception) {
                }
            }
        userDialog = builder.create()
        userDialog!!.show()
    }

    private fun closeWaitDialog() {
        try {
            // When no wait dialog exists, the !! throws and the catch ignores it. Calling this is
            // harmless at any time.
            waitDialog!!.dismiss()
        } catch (e: Exception) {
        }
    }

    fun logIn(view: View?) {
        //using Amplify
        Log.d(TAG, "logIn: Cognito Login button on click")
        // Whatever is in the fields is read as-is. signInCognito quietly does nothing if either
        // field is empty.
        val userEmail = findViewById<EditText>(R.id.etUserEmail).text.toString()
        val userPassword = findViewById<TextInputEditText>(R.id.etPassword).text.toString()
        signInCognito(userEmail, userPassword)
    }

    fun signUpNewUser(v: View) {
        val registerNewUserIntent = Intent(this, RegisterUser::class.java)
        // The result comes back in branch 1 of onActivityResult, where a returned name and
        // password can trigger auto-login.
        startActivityForResult(registerNewUserIntent, 1)//request code=1
    }

    private fun signInCognito(username: String, password: String) {
        Log.d(TAG, "signInCognito: username=$username")
        // With an empty username or password the method returns without calling Amplify and
        // without showing a dialog.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            Amplify.Auth.signIn(username,
                password,
                { result ->
                    Log.i(TAG, if (result.isSignInComplete) "Cognito Sign in succeeded" else "Sign in not complete")
                    // A partial result, such as one that needs a further challenge, is only
                    // logged. The wait dialog stays up in that case.
                    if (result.isSignInComplete) {
                        fetchCongitoAuthStatus(this)
                    } else {
                        Log.d(TAG, "signInCognito: sign in is not complete")
                    }
                },
                { error ->
                    Log.e(TAG, error.toString())
                    runOnUiThread {
                        showDialogMessage("Sign in failed", AppHelper.formatException(error))
                    }
                }
            )
            // The dialog is shown after the sign-in request is started. The error callback closes
            // it through showDialogMessage.
            showWaitDialog("Signing in...")
        }
    }

    private fun launchUser() {
        Log.e(TAG, "lanuchUser: Authenticated! Ready to proceed.")
        val zoneActivityIntent = Intent(
            this@LoginActivity,
            ZonesActivity::class.java
        )
        // The activity stays in the back stack, and onBackPressed here ends the process instead of
        // returning to it.
        startActivity(zoneActivityIntent)
    }

    //Note: The three parts of "uri" (scheme, host and path) is case sensitive
    // uri of the mobile app android manifest intent-filter should be same as the Call back url in Cognito app client
    fun signUpWebView(view: View?) {
        // The login page opens in an external browser. Its redirect comes back to this activity as
        // intent data with the myapp scheme, which onResume handles.
        val uri = Uri.parse(com.ServerURLs.at("https://login-portal.example/login?client_id=YOUR_COGNITO_APP_CLIENT_ID&response_type=code&scope=email+openid+profile&redirect_uri=myapp://callback"))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val b = Bundle()
        b.putBoolean("new_window", true)
        intent.putExtras(b)
        startActivity(intent)

        //if oauth is done, then activity would resume and onresume would do the next job,
    }

    fun forgotPassword(view: View?) {

        // A reset needs the username or email from the field. Without it, the user sees a prompt
        // and no request is sent.
        if (findViewById<EditText>(R.id.etUserEmail).text.toString().isEmpty()) {
            showDialogMessage("Enter your username or email", "")
        } else {
            showWaitDialog("Sending verification code")
            var intent: Intent
            Amplify.Auth.resetPassword(
                findViewById<EditText>(R.id.etUserEmail).text.toString(),
                { result ->
                    Log.i("AuthQuickstart", result.toString())
                    // The forgot-password screen opens only when a code was sent. It gets the name
                    // plus where and how the code was delivered, and it returns through request
                    // code 3.
                    if (result.nextStep.resetPasswordStep === AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE) {
                        // a code was sent, so
                        // call Forgot passsword activity
                        intent = Intent(this, ForgotPasswordActivity::class.java)
                        intent.putExtra("name", findViewById<EditText>(R.id.etUserEmail).text.toString())
                        intent.putExtra(
                            "destination",
                            result.nextStep.codeDeliveryDetails?.destination
                        )
                        intent.putExtra(
                            "deliveryMed",
                            result.nextStep.codeDeliveryDetails?.deliveryMedium
                        )
                        startActivityForResult(intent, 3)
                    }
                },
                { error ->
                    runOnUiThread {
                        showDialogMessage("Something went wrong", error.message.toString())
                    }
                    Log.e("AuthQuickstart", error.toString())
                }
            )
        }
    }

    /**
     * Every resume runs two checks: first for a hosted-page redirect, then alreadyGotCode for a
     * pending sign-up confirmation.
     */
    override fun onResume() {
        super.onResume()

        //following if block will be true when activity is resumed after usual Launch (i.e, after exit from auth hosted page)
        val hostedUIUri: Uri?
        val intent = intent
        if (intent.data != null) {
            hostedUIUri = intent.data
            // Only redirects with the myapp scheme are treated as hosted-page results. Other
            // intent data is left alone.
            if ("myapp" == hostedUIUri!!.scheme) {
                val str: String = intent.data.toString()
                Log.d(TAG, "handleAuthResponse: data>$str")
                Log.d(TAG, "handleAuthResponse: pass>" + str.contains("code"))
                // The data is cleared before processing, so a later resume does not handle the
                // same redirect a second time.
                intent.data = null
                // The test looks for "code" anywhere in the full URI string, while the value
                // itself is read from the code query parameter.
                if (str.contains("code")) {
                    Log.e(TAG, "onCreate: cognito web view success")
                    // The link alone proves nothing: its code is exchanged at the sign-in service for the user's tokens
                    signInWithHostedPageCode(hostedUIUri.getQueryParameter("code"))
                } else {
                    //orelse failed. do popup to inform failed
                    showOauthFailed()
                }
            } else {
                //activity resuming for another reason
                Log.d(TAG, "onResume: not resumed from cognito hosted web UI")
            }
        } else {
            Log.d(TAG, "onResume: not resumed from cognito hosted web UI")
        }
        // This runs after the redirect check on every resume. It can open SignUpConfirm even right
        // after a hosted-page redirect was handled.
        alreadyGotCode(null)
    }

    // The authorization-code grant: only a code that the sign-in service issued, used once, gives tokens
    private fun signInWithHostedPageCode(code: String?) {
        // If the code is missing, an empty string is sent. The token endpoint's answer then
        // decides success.
        val body = FormBody.Builder().add("grant_type", "authorization_code").add("client_id", "YOUR_COGNITO_APP_CLIENT_ID")
            .add("code", code ?: "").add("redirect_uri", "myapp://callback").build()
        val request = Request.Builder().url(com.ServerURLs.at("https://login-portal.example/oauth2/token")).post(body).build()
        // A blocking OkHttp call cannot run on the main thread, so the exchange runs on a new
        // thread and the result is posted back with runOnUiThread.
        thread {
            val idToken = try {
                // A non-2xx reply gives null. A 2xx reply without an id_token makes getString
                // throw, and the catch also turns that into null.
                OkHttpClient().newCall(request).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()).getString("id_token") else null }
            } catch (e: Exception) {
                Log.e(TAG, "signInWithHostedPageCode: $e")
                null
            }
            runOnUiThread {
                if (idToken == null) {
                    showOauthFailed()
                } else {
                    // The user ID saved is the token's subject claim, stored next to the raw ID
                    // token with the provider set to Cognito.
                    AppHelper.updateSignInInfo(JWT(idToken).subject, idToken, AppHelper.SignInIdentityProvider.Cognito)
                    launchUser()
                }
            }
        }
    }

    private fun showOauthFailed() {
        val popupHandler = PopupHandler()
        popupHandler.displayAlert(
            this,
            "Something went wrong",
            "Oauth failed",
            "OK",
            "Do Nothing"
        )
    }

    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {

        try {
            // getResult throws ApiException when Google sign-in failed or was cancelled, so the
            // status fetch runs only on success.
            val account: GoogleSignInAccount? =
                completedTask.getResult(ApiException::class.java)
            // Signed in successfully, show authenticated UI.
            fetchGoogleAuthStatus(this)
        } catch (e: ApiException) {
            // A failure is only logged. The user stays on this screen with no message.
            Log.w(TAG, "handleSignInResult:error", e)
        }
    }


    override fun onClick(v: View) {
        when (v.id) {
            // Both Google buttons start the same intent, and it returns under RC_GET_TOKEN.
            R.id.googleButton, R.id.sign_in_google_button -> {
                val signInIntent = mGoogleSignInClient!!.signInIntent
                startActivityForResult(signInIntent, RC_GET_TOKEN)
            }
            R.id.facebookButton -> {
                // A click on the custom button is forwarded to the SDK's LoginButton, so the
                // callback registered in setUpFacebookButton handles the outcome.
                val loginButton = findViewById<LoginButton>(R.id.login_button)
                loginButton.performClick()
            }
            else -> {
                Log.e(TAG, "Wrong onclick listener")
            }
        }
    }

    override fun onAuthenticatedAfterFetch() {
        super.onAuthenticatedAfterFetch()
        // The base implementation runs first, then the zones screen is started.
        launchUser()
    }

    fun emptySpaceOnClick(view: View?) {
        println("SSS login empty space clicked.")
    }

    fun alreadyGotCode(view: View?) {
        //This is called on every resume of the activity
        val codeIntent = Intent(this, SignUpConfirm::class.java)
        codeIntent.putExtra("source", "signup")
        // If a username or email is still stored from an earlier sign-up, SignUpConfirm opens
        // under request code 1. For example, name "bob" with an empty email is enough to open it.
        // With both values empty, nothing opens.
        val name = PreferenceHelper.read("USERNAME", "")
        val email = PreferenceHelper.read("USER EMAIL", "")
        if (name.isNotEmpty() || email.isNotEmpty()) {
            Log.e(TAG, "alreadyGotCode: username=$name")
            Log.e(TAG, "alreadyGotCode: email=$email")
            codeIntent.putExtra("name", name)
            codeIntent.putExtra("email", email)
            startActivityForResult(codeIntent, 1)
        } else {
            Log.e(TAG, "alreadyGotCode: no code sent before")
        }
    }

    private fun validateServerClientID() {
        val serverClientId = getString(R.string.server_client_id)
        val suffix = ".apps.googleusercontent.com"
        // Every character at or below a space is trimmed first. An ID with a trailing newline or
        // spaces still passes the suffix check.
        if (!serverClientId.trim { it <= ' ' }.endsWith(suffix)) {
            val message = "Invalid server client ID in strings.xml, must end with $suffix"
            Log.w(TAG, message)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * 9002 is kept apart from request codes 1 and 3, so onActivityResult can tell the Google
         * result from the other screens' results.
         */
        private const val RC_GET_TOKEN = 9002
    }

}
