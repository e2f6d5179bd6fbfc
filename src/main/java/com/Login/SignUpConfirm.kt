/*
 * Lets a user enter a sign-up confirmation code, sends it to a verification endpoint and shows the
 * outcome in dialogs. onCreate sets up the toolbar and calls init, which reads the username, email
 * and delivery details from the launching intent and wires up the code field and buttons. The
 * confirm button runs sendConfCode, which checks the input, opens a wait dialog and hands off to
 * sendCodeToAPI. That method posts on a worker thread, then returns to the UI thread to close the
 * wait dialog and show the result. A successful confirmation clears the stored username and email,
 * and pressing OK lets exit return RESULT_OK with the email to the caller.
 */
package com.Login

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.PreferenceHelper
import com.valsaRia.R

import java.io.IOException
import java.nio.charset.Charset

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class SignUpConfirm : AppCompatActivity() {
    private val TAG = "SignUpConfirm"

    private lateinit var confCode: EditText
    private lateinit var reqCode: TextView
    private lateinit var confirm: Button

    /**
     * Assigned only when the intent carries a "name" extra; sendConfCode checks isInitialized
     * first, because reading an unassigned lateinit throws.
     */
    private lateinit var userName: String
    private var emailString: String? = null
    /**
     * Holds the most recent message dialog; the OK handler in showDialogMessage dismisses whatever
     * dialog is stored here.
     */
    private var userDialog: AlertDialog? = null
    private var waitDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_confirm)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)  // hide back button
        supportActionBar!!.setDisplayShowHomeEnabled(false) // hide main icon
        // onBackPressed is overridden below to do nothing, so tapping the navigation icon has no
        // effect.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // set subtitle
        val textViewConfirmToolbarTitle: TextView = findViewById(R.id.confirm_toolbar_title)
        textViewConfirmToolbarTitle.text = "Confirm"

        init()
    }// onCreate

    /**
     * Clears the cached identity and then closes the screen through the superclass, not through
     * this class's empty onBackPressed; signOutCognito is called after that.
     */
    fun cancelButtonOnClick(view: View) {
        // clear caches
        PreferenceHelper.write("USERNAME", "")
        PreferenceHelper.write("USER EMAIL", "")

        // The super call is required because this class's own onBackPressed does nothing.
        super.onBackPressed()
        signOutCognito()
    }
    //-----------------------------------------------------------------------------------
    // init fn
    //
    // initializes and personalizes back-end of login screen
    //-----------------------------------------------------------------------------------

    private fun init() {
        val b = intent.extras
        if (b != null) {
            // Without a "name" extra, userName stays unassigned and emailString stays null, so
            // every confirm attempt ends in the "No Email/Username attached" dialog.
            if (b.containsKey("name")) {
                userName = b.getString("name")!!
                emailString = b.getString("email")

                confCode = findViewById(R.id.editTextConfirmCode)
                confCode.requestFocus()

                // The subtext changes only when a "destination" key exists; the detailed sentence
                // also needs both destination and deliveryMed to be non-null and non-empty,
                // otherwise the generic sentence is used.
                if (b.containsKey("destination")) {
                    val destination = b.getString("destination")
                    val deliveryMed = b.getString("deliveryMed")
                    val confToDest: TextView = findViewById(R.id.textViewConfirmSubtext_1)
                    if (destination != null && deliveryMed != null && destination.isNotEmpty() && deliveryMed.isNotEmpty()) {
                        confToDest.text =
                            "A confirmation code was sent to " + destination + " via " + deliveryMed
                    } else
                        confToDest.text = "A confirmation code was sent"
                }
            }
            // There is no username in the Bundle
            else {
                val confToDest: TextView = findViewById(R.id.textViewConfirmSubtext_1)
                confToDest.text =
                    "Request for a confirmation code or confirm with the code you already have."
            }
        }

        confCode = findViewById(R.id.editTextConfirmCode)
        // The label above the field shows the hint only while there is text, and any edit clears
        // the validation message.
        confCode.addTextChangedListener(object : TextWatcher {
            // Deleting everything blanks the label again, so the hint shows only inside the empty
            // field.
            override fun afterTextChanged(s: Editable) {
                if (s.isEmpty()) {
                    findViewById<TextView>(R.id.textViewConfirmCodeLabel).text = ""
                }
            }

            // s is the text before the change, so an empty s means the first character is being
            // typed; the label takes the hint and the error border from a failed attempt is reset.
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (s.isEmpty()) {
                    val confirmCodeLabel = findViewById<TextView>(R.id.textViewConfirmCodeLabel)
                    confirmCodeLabel.text = confCode.hint
                    confCode.background = getDrawable(R.drawable.text_border_selector)
                }
            }

            // Any edit wipes the message, such as the "cannot be empty" text set by sendConfCode.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                findViewById<TextView>(R.id.textViewConfirmCodeMessage).text = " "
            }
        })

        confirm = findViewById(R.id.confirm_button)
        confirm.setOnClickListener() { sendConfCode() }

        // request for a new confirmation code through <request new confirmation>
        reqCode = findViewById(R.id.resend_confirm_req)
        reqCode.setOnClickListener() { reqConfCode() }
    }

    //-----------------------------------------------------------------------------------
    // send confirmation code fn
    //
    // Checks that there is a username and an email and calls sendCodeToAPI fn
    //-----------------------------------------------------------------------------------
    private fun sendConfCode() {
        val code = confCode.text.toString()
        // The identity check runs before the code check, so a missing username or email gives the
        // dialog even when the code field is empty.
        if (!::userName.isInitialized || userName.isEmpty() || emailString.isNullOrEmpty()) {
            showDialogMessage("Confirmation failed", "No Email/Username attached", false)
        } else if (code.length < 1) {
            // For example, with a hint of "Code" the message reads "Code cannot be empty"; no
            // request is sent.
            findViewById<TextView>(R.id.textViewConfirmCodeMessage).text = confCode.hint.toString() + " cannot be empty"
            confCode.background = getDrawable(R.drawable.text_border_error)
            return
        } else {
            Log.e(TAG, "sendConfCode: userName=" + userName)
            // The wait dialog opened here is closed only from the UI-thread callbacks in
            // sendCodeToAPI.
            showWaitDialog("Verifying...")
            sendCodeToAPI(userName, emailString!!, code)
        }
    }

    //-----------------------------------------------------------------------------------
    // send code to API fn
    //
    // posts the Base64-encoded JSON payload and shows the result on the UI thread
    //-----------------------------------------------------------------------------------
    private fun sendCodeToAPI(userNameString: String, email: String, code: String) {
        // A new client is built on every submission.
        val client = OkHttpClient().newBuilder()
            .build()
        // The payload has three string keys, for example
        // {"username":"u","email":"e","code":"123456"}, before it is encoded below.
        val body = JSONObject()
        body.put("username", userNameString)
        body.put("email", email)
        body.put("code", code)
        val text = body.toString()
        // With Base64.DEFAULT the body is the Base64 text of the JSON, not the JSON
        // itself, with a line break every 76 output characters and one at the end; for example,
        // the bytes of "abc" become "YWJj" plus a newline.
        val encoded =
            Base64.encodeToString(text.toByteArray(Charset.defaultCharset()), Base64.DEFAULT)
        val requestBody: RequestBody =
            RequestBody.create(
                "application/json; charset=utf-8".toMediaType(),
                encoded
            )
        val request: Request = Request.Builder()
            .url(com.ServerURLs.at("https://verification.example/UserPoolVerification"))
            .method("POST", requestBody)
            .build()
        // execute() blocks until the server answers, so the call runs on a worker thread; every UI
        // change goes through runOnUiThread.
        thread(start = true) {
            Log.e(TAG, "send code to api ")
            val response: Response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                // No answer at all (no network, time-out): the wait ends in the failure message
                Log.e(TAG, "sendCodeToAPI: $e")
                runOnUiThread {
                    closeWaitDialog()
                    showDialogMessage("Confirmation failed", e.message.toString(), false)
                }
                return@thread
            }
            // Only 200 counts as success; any other status shows the raw response body text as the
            // failure message and marks the field with the error border.
            val resCode = response.code
            Log.e(TAG, "sendCodeToAPI: res code =$resCode")
            val res = response.body?.string()
            if (res != null) {
                Log.d(TAG, res)
                runOnUiThread {
                    closeWaitDialog()
                    if (resCode == 200) {
                        // exitActivity is true here, so pressing OK finishes the activity through
                        // exit.
                        showDialogMessage(
                            "Success!",
                            "$emailString has been confirmed!",
                            true
                        )

                        // clear caches
                        PreferenceHelper.write("USERNAME", "")
                        PreferenceHelper.write("USER EMAIL", "")
                    } else {
                        confCode.background = getDrawable(R.drawable.text_border_error)
                        showDialogMessage("Confirmation failed", res, false)
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------
    // request confirmation code fn
    //
    // Request a new confirmation code
    //-----------------------------------------------------------------------------------
    private fun reqConfCode() {
        // Runs the same checks and the same request as the confirm button.
        sendConfCode()
    }

    //-----------------------------------------------------------------------------------
    // show dialog message fn
    //-----------------------------------------------------------------------------------
    private fun showDialogMessage(title: String, body: String, exitActivity: Boolean) {
        val builder = AlertDialog.Builder(this@SignUpConfirm)
        builder.setTitle(title)
            .setMessage(body)
            .setNeutralButton("OK") { dialog, _ ->
                try {
                    // If userDialog is null or dismiss throws, the catch calls exit, so the
                    // activity finishes even when exitActivity is false.
                    userDialog!!.dismiss()
                    if (exitActivity) {
                        exit()
                    }
                } catch (e: java.lang.Exception) {
                    exit()
                }
            }

        // The field is overwritten on each call, so an earlier dialog that is still showing is no
        // longer referenced.
        userDialog = builder.create()
        userDialog!!.show()
    }
    //-----------------------------------------------------------------------------------
    // onBackPressed fn
    //
    // Disable back button
    //-----------------------------------------------------------------------------------
    override fun onBackPressed() {
    }// onBackPressed

    //-----------------------------------------------------------------------------------
    // exit fn
    //
    // notifies caller that login has finished
    //-----------------------------------------------------------------------------------
    private fun exit() {
        val i = Intent()
        // The caller always receives a non-null "name" extra, which is empty when no email was
        // supplied.
        if (emailString == null) {
            emailString = ""
        }

        // The "name" key carries the email, not userName.
        i.putExtra("name", emailString)
        setResult(Activity.RESULT_OK, i)
        finish()
    }// exit

    //-----------------------------------------------------------------------------------
    // closeWaitDialog fn
    //
    // closes the wait dialog box if it is open
    //-----------------------------------------------------------------------------------
    private fun closeWaitDialog() {
        try {
            // The catch absorbs the NullPointerException raised when no wait dialog has been
            // created yet, as well as any failure from dismiss.
            waitDialog!!.dismiss()
        } catch (e: java.lang.Exception) {
        }
    }// closeWaitDialog

    //-----------------------------------------------------------------------------------
    // showWaitDialog fn
    //
    // shows the wait dialog box
    // @param message wait message
    //-----------------------------------------------------------------------------------
    private fun showWaitDialog(message: String) {
        // Closing first keeps only one wait dialog referenced, so a later closeWaitDialog
        // dismisses the one shown here.
        closeWaitDialog()
        waitDialog = ProgressDialog(this@SignUpConfirm)
        waitDialog!!.setTitle(message)
        waitDialog!!.show()
    }// showWaitDialog
}// class
