/*
 * Shows themed AlertDialogs and turns the task name bound to the positive button into an action
 * through applyUserChoice. The activity given to the constructor serves both as the dialog context
 * and as the target of TASK_GO_BACK. The no-arg constructor leaves it null; TASK_GO_BACK then only
 * logs an error, while the Context overload of displayAlert still gets its own dialog context.
 * Each dialog's back key applies TASK_DO_NOTHING and returns false, so the dialog still handles
 * the key itself.
 */
package com.obvatix

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.KeyEvent

class PopupHandler {
    private var callerActivity: Activity? = null
    constructor(callerActivity: Activity) {
        this.callerActivity = callerActivity
    }
    constructor()


    /**
     * Shows Cancel and positive buttons; Cancel has no listener and simply closes the dialog.
     */
    fun displayAlert(
        title: String?,
        message: String?,
        positiveButtonName: String?,
        taskName: String
    ) {
        AlertDialog.Builder(
            callerActivity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("Cancel", null)
            .setPositiveButton(
                positiveButtonName
            ) { dialog, whichButton ->
                println("SSS Yes button clicked.")
                applyUserChoice(taskName)
            }
            .setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    applyUserChoice(TASK_DO_NOTHING)
                }
                // Returning false leaves the back key unconsumed, so the dialog's default handling
                // still runs.
                false
            }
            .show()
    }

    /**
     * Same as displayAlert but without Cancel, so the user can only confirm or press back.
     */
    fun displayAlertJustPositiveButton(
        title: String?,
        message: String?,
        positiveButtonName: String?,
        taskName: String
    ) {
        AlertDialog.Builder(
            callerActivity,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                positiveButtonName
            ) { dialog, whichButton ->
                println("SSS Yes button clicked.")
                applyUserChoice(taskName)
            }
            .setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    applyUserChoice(TASK_DO_NOTHING)
                }
                false
            }
            .show()
    }


    /**
     * Compares exact strings against the constants below; any other name is only logged.
     */
    fun applyUserChoice(taskName: String) {
        println("SSS task name = $taskName")
        if(taskName == TASK_GO_BACK){
            if(callerActivity != null) callerActivity!!.onBackPressed()
            else Log.e(TAG, "No caller activity availabler when apply user's choice.")

        }else if(taskName == TASK_DO_NOTHING){
            println("SSS Customer confirmed to do nothing.")

        }else{
            Log.e("SSS", " SSS There is unknown task name entered. Please check display dialog/alert methods.")
        }
    }


    /**
     * Uses the passed Context for the dialog, but TASK_GO_BACK still depends on callerActivity.
     */
    fun displayAlert(
        mContext: Context?,
        title: String?,
        message: String?,
        positiveButtonName: String?,
        taskName: String
    ) {
        AlertDialog.Builder(
            mContext,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                positiveButtonName
            ) { dialog, whichButton ->
                println("SSS Yes button clicked.")
                applyUserChoice(taskName)
            }
            .setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    applyUserChoice(TASK_DO_NOTHING)
                }
                false
            }
            .show()
    }

    companion object {
        private val TAG = "SSS " + PopupHandler::class.java.simpleName
        fun getTAG(): String {
            return TAG
        }

        /**
         * These are the values the taskName parameters expect.
         */
        const val TASK_GO_BACK = "Go Back"
        const val TASK_DO_NOTHING = "Do Nothing"
        const val PLAY_STORE_LINK = "https://play.google.com/store/apps/details?id=com.example.app&hl=en_US"

    }
}
