/*
 * Registers a new account through Amplify Auth and hands the result back to whichever screen
 * started this activity. The sign-up button handler in init builds a username from the email,
 * checks both fields, shows a wait dialog and calls Amplify.Auth.signUp with email and app-name
 * attributes. When sign-up is complete it saves the values with PreferenceHelper and opens
 * SignUpConfirm with request code 10. When that screen returns RESULT_OK, onActivityResult passes
 * the name and password back through exit. The fields usernameInput, userPasswd, waitDialog and
 * userDialog carry state between the click handler, the callbacks and the dialogs.
 */
package com.Login

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.PreferenceHelper
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.valsaRia.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegisterUser : AppCompatActivity() {

    private val TAG = "SignUp"
    /**
     * Set again on every sign-up click by buildUserName, and read later by the success callback
     * and by showDialogMessage when it exits.
     */
    private var usernameInput: String? = null
    /**
     * Null until the first showWaitDialog call, so closeWaitDialog has to cope with null.
     */
    private var waitDialog: ProgressDialog? = null
    private var userDialog: AlertDialog? = null
    /**
     * Kept after the click so onActivityResult can return the password once confirmation finishes.
     */
    private var userPasswd:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_user)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        var bundle: Bundle? = intent?.extras
        if (bundle != null) {
            val toDo = bundle?.getString("TODO")
            if (toDo == "exit") {
                onBackPressed()
            }
        }

        val toolbar = findViewById<View>(R.id.toolbar_Register) as androidx.appcompat.widget.Toolbar
        toolbar.title = ""
        setSupportActionBar(toolbar)
        // Not null here, because setSupportActionBar was called just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        (findViewById<View>(R.id.signUp_toolbar_title) as TextView).text = "Sign up"
        // The toolbar's up arrow behaves the same as the back button.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        init()
    }

    private fun init() {
        val password = findViewById<View>(R.id.editTextRegUserPassword) as EditText
        // When the field goes from empty to its first character, beforeTextChanged shows the hint
        // as the label and swaps any error border back to the normal one. Any edit clears the
        // error message, and emptying the field clears the label again.
        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (s.length == 0) {
                    findViewById<TextView>(R.id.textViewRegUserPasswordLabel).text = findViewById<EditText>(R.id.editTextRegUserPassword).hint
                    findViewById<EditText>(R.id.editTextRegUserPassword).background = getDrawable(R.drawable.text_border_selector)
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                (findViewById<View>(R.id.textViewUserRegPasswordMessage) as TextView).text = ""
            }

            override fun afterTextChanged(s: Editable) {

                if (s.length == 0) {
                    findViewById<TextView>(R.id.textViewRegUserPasswordLabel).text = ""
                }
            }
        })

        val useremail = findViewById<View>(R.id.editTextRegEmail) as EditText
        // Works the same way as the password watcher, but for the email label, border and message.
        useremail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (s.length == 0) {
                    findViewById<TextView>(R.id.textViewRegEmailLabel).text = findViewById<EditText>(R.id.editTextRegEmail).hint
                    findViewById<EditText>(R.id.editTextRegEmail).background = getDrawable(R.drawable.text_border_selector)
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                (findViewById<View>(R.id.textViewRegEmailMessage) as TextView).text = ""
            }

            override fun afterTextChanged(s: Editable) {

                if (s.length == 0) {
                    findViewById<TextView>(R.id.textViewRegEmailLabel).text = ""
                }
            }
        })

        val signUp = findViewById<View>(R.id.signUp) as Button
        signUp!!.setOnClickListener { view ->
            run {

                // An empty email gives an empty username, so this length check also serves as the
                // empty-email check.
                usernameInput = buildUserName(useremail.text.toString())
                if (usernameInput!!.length == 0) {
                    findViewById<TextView>(R.id.textViewRegEmailMessage).text = "Email cannot be empty"
                    findViewById<EditText>(R.id.editTextRegEmail).background = getDrawable(R.drawable.text_border_error)
                    return@setOnClickListener
                }

                // Only an empty string is rejected here; a password made of spaces passes this
                // check.
                userPasswd = password!!.text.toString()
                if (userPasswd!!.isEmpty()) {
                    findViewById<TextView>(R.id.textViewUserRegPasswordMessage).text =  "${findViewById<EditText>(R.id.editTextRegUserPassword).hint} cannot be empty"
                    findViewById<EditText>(R.id.editTextRegUserPassword).background = getDrawable(R.drawable.text_border_error)
                    return@setOnClickListener
                }

                Log.e(TAG, "init: username = "+usernameInput!!)
                showWaitDialog("Signing up...")

                // The capacity of 2 matches the two attributes added below.
                val userAttributes = ArrayList<AuthUserAttribute>(2)
                // The email attribute takes the raw field text, whereas the username has its '@'
                // replaced and a time suffix added.
                userAttributes.add(
                    AuthUserAttribute(
                        AuthUserAttributeKey.email(),
                        findViewById<EditText>(R.id.editTextRegEmail).text.toString()
                    )
                )
                userAttributes.add(
                    AuthUserAttribute(
                        AuthUserAttributeKey.custom("custom:appName"),
                        "valsaRia"
                    )
                )

                // The first lambda gets the sign-up result and the second gets the failure; the
                // username is the sign-in name and the email travels only as an attribute.
                Amplify.Auth.signUp(
                    usernameInput!!,
                    userPasswd!!,
                    AuthSignUpOptions.builder().userAttributes(userAttributes.toList()).build(),
                    { result ->
                        Log.i(TAG, "Result: $result")
                        // Only a complete sign-up leads to the confirmation screen; any other
                        // result is only logged.
                        if (result.isSignUpComplete) {
                            closeWaitDialog()
                            Log.d(
                                TAG,
                                "delivered to " + result.nextStep.codeDeliveryDetails?.destination
                            )

                            // The source, name and email extras tell SignUpConfirm which account
                            // to confirm.
                            val intent1 = Intent(this@RegisterUser, SignUpConfirm::class.java)
                            intent1.putExtra("source", "signup")
                            intent1.putExtra("name", usernameInput)
                            intent1.putExtra("email", findViewById<EditText>(R.id.editTextRegEmail).text.toString())
                            // The preferences are written before the confirmation screen starts,
                            // so they are kept whether or not confirmation succeeds.
                            PreferenceHelper.write("USERNAME", usernameInput!!)
                            PreferenceHelper.write("USER EMAIL", findViewById<EditText>(R.id.editTextRegEmail).text.toString())
                            PreferenceHelper.write("USER PASS", userPasswd!!)

                            // Request code 10 is the one onActivityResult checks for.
                            startActivityForResult(intent1, 10)

                        } else {
                            Log.e(TAG, "Amplify sign up is not complete")
                        }
                    },
                    { error ->
                        Log.e(TAG, "Sign up failed", error)
                        // The dialog work is posted to the UI thread, and exit=false keeps the
                        // activity open so the user can try again.
                        runOnUiThread {
                            closeWaitDialog()
                            showDialogMessage("Sign up failed", AppHelper.formatException(error), false)
                        }
                    }
                )
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results from any other request code, such as 1 from backToLogin, or any non-OK result
        // are ignored.
        if (requestCode ==10 && resultCode== RESULT_OK) {
            // The name comes from the confirmation screen's result and becomes null if that extra
            // is missing; the password comes from this activity's own field.
            val name = if (data!!.hasExtra("name")) data!!.getStringExtra("name") else null
            exit(name,userPasswd)
        }
    }

    /**
     * When exit is true, pressing OK finishes the activity with usernameInput. The catch repeats
     * the exit so that a failed dismiss still closes the screen.
     */
    private fun showDialogMessage(title: String, body: String, exit: Boolean){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title).setMessage(body)
            .setNeutralButton("OK") { dialog, which ->
                try {
                    userDialog!!.dismiss()
                    if (exit) {
                        exit(usernameInput)
                    }
                }catch (e: Exception){
                    if (exit) {
                        exit(usernameInput)
                    }
                }
            }

        userDialog = builder.create()
        userDialog!!.show()
    }

    private fun showWaitDialog(message: String) {
        // The old dialog is closed before the reference is replaced, so no earlier wait dialog is
        // left showing without a handle.
        closeWaitDialog()
        waitDialog = ProgressDialog(this)
        waitDialog!!.setTitle(message)
        waitDialog!!.show()
    }

    private fun closeWaitDialog() {
        // Any exception, including the one thrown by !! while waitDialog is still null, is
        // swallowed, so this method can be called at any time.
        try {
            waitDialog!!.dismiss()
        } catch (e: java.lang.Exception) {
        }

    }

    /**
     * Null values become "", so the caller always receives string extras, together with RESULT_OK.
     */
    private fun exit(uname: String?, password: String? = null) {
        val data = Intent()
        data.putExtra("name", uname ?: "")
        data.putExtra("password", password ?: "")
        setResult(RESULT_OK, data)
        finish()
    }

    // Username is the email with '@' replaced, suffixed by the current time.
    private fun buildUserName(email: String): String {
        if (email.length == 0) {
            return ""
        }
        return "U_${email.replace('@', '#')}_${System.currentTimeMillis()}"
    }

    /**
     * The View parameter lets this be wired as an onClick handler from XML; request code 1 is not
     * handled in onActivityResult.
     */
    fun backToLogin(view: View){
        val showIntent = Intent(this, LoginActivity::class.java)
        startActivityForResult(showIntent, 1)
    }

    fun callForHelp(view: View){
        // The coroutine starts on Dispatchers.Default but immediately switches to Main, where all
        // the dialog work happens.
        val CallJob = Job()
        val CallScope = CoroutineScope(Dispatchers.Default+CallJob)
        CallScope.launch {
            withContext(Dispatchers.Main) {
                android.app.AlertDialog.Builder(this@RegisterUser, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Support & Contact")
                    .setMessage("555 010 0100")
                    .setNegativeButton("Cancel", null)
                    .also {
                        // The dialog can only be closed with its buttons, because both cancelable
                        // and canceled-on-touch-outside are turned off.
                        it.setPositiveButton("Call Now") { _, _ ->
                            println("SSS Call button clicked.")
                            try {
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call. If starting it throws, the stack trace is
                                // printed and the screen stays as it was.
                                startActivity(
                                    Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse("tel:555 010 0100")
                                    ))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                            .setCancelable(false)
                            .show()
                            .setCanceledOnTouchOutside(false)
                    }

            }
        }
    }
}
