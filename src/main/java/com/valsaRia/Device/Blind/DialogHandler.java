/*
 * Shows the alert dialogs of the device screen and turns button presses into actions on
 * DeviceScreenActivity. Instance methods build their dialogs on the stored activity, while the
 * static methods take any Activity or Context and only show an OK message. Choices that carry a
 * task name pass through applyUserChoice, which maps the name constants to back navigation or to
 * the Google Assist calls. The Alexa dialog skips that step and calls the activity directly.
 */
package com.valsaRia.Device.Blind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

public class DialogHandler {
    /**
     * Yields, for example, "DialogHandlerSSS"; applyUserChoice is the only method that logs with
     * it.
     */
    final String TAG = this.getClass().getSimpleName() + "SSS";
    private DeviceScreenActivity deviceScreenActivity;

    public static final String TASK_GO_BACK = "GO BACK";
    public static final String TASK_DO_NOTHING = "DO NOTHING";


    /**
     * applyUserChoice has no case for this name, so passing it only logs an error; alexaDialog
     * calls enableAlexa itself instead.
     */
    public static final String TASK_ENABLE_ALEXA = "Enable Alexa";
    public static final String TASK_ENABLE_GOOGLE_ASSIST = "Enable Google assist";
    public static final String TASK_DISABLE_GOOGLE_ASSIST = "Disable Google assist";

    public DialogHandler(DeviceScreenActivity deviceScreenActivity) {
        this.deviceScreenActivity = deviceScreenActivity;
    }

    /**
     * A null listener on the OK button still closes the dialog and takes no other action.
     */
    public void displayConfirmation(String title, String message) {
        new AlertDialog.Builder(deviceScreenActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void displayConfirmationActivity(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Overload for any Context; the instance method of the same name uses the stored activity
     * instead.
     */
    public static void displayConfirmation(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Has no negative button, unlike displayDialog, so the positive button and the key listener
     * below are the only ways out.
     */
    public void displayAlert(String title, String message, String label, final String taskName) {
        new AlertDialog.Builder(deviceScreenActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("SSS Yes button clicked.");
                        applyUserChoice(taskName);
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            // Back leaves the activity screen rather than just closing the dialog,
                            // once per press (on its release).
                            deviceScreenActivity.onBackPressed();
                        }
                        // Returning true consumes every key event, including Back's key-down, so
                        // the dialog's own Back dismissal never runs.
                        return true;
                    }
                })
                .show();
    }

    /**
     * The caller's taskName runs only for the positive button; "Not Now" just closes the dialog.
     */
    public void displayDialog(String title, String message, String label, final String taskName) {
        new AlertDialog.Builder(deviceScreenActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("SSS Yes button clicked.");
                        applyUserChoice(taskName);
                    }
                })
                .setNegativeButton("Not Now", null)
                .show();
    }

    /**
     * Yes passes true to the activity and No passes false; dismissing by Back or an outside touch
     * calls neither.
     */
    public void alexaDialog() {

        new AlertDialog.Builder(deviceScreenActivity)

                .setTitle("Alexa Voice Control")
                .setMessage("Do you want to enable Alexa?")
                .setPositiveButton("Yes", (dialog, whichButton) -> {
                    System.out.println("SSS Yes button clisked.");
                    deviceScreenActivity.enableAlexa(true);
                })
                .setNegativeButton("No", (dialog, i) -> {
                    System.out.println("SSS NO button clicked.");
                    deviceScreenActivity.enableAlexa(false);
                })
                .show();
    }

    /**
     * label names the enable button, and neutralText names the negative button, which disables;
     * "NOT NOW" is the neutral button and only closes the dialog.
     */
    public void displayDialogGoogleAssist(String label, final String neutralText) {

        new AlertDialog.Builder(deviceScreenActivity)
                .setTitle("Google Assist Configuration")
                .setMessage("To enable this device in google assistance, please press " + label
                        + ".\n\nTo disable this device in google assistance, please press "
                        + neutralText + ".\n\n")
                .setPositiveButton(label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("SSS Yes button clicked.");
                        applyUserChoice(TASK_ENABLE_GOOGLE_ASSIST);
                    }
                })
                .setNegativeButton(neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("SSS NO button clicked.");
                        applyUserChoice(TASK_DISABLE_GOOGLE_ASSIST);
                    }
                })
                .setNeutralButton("NOT NOW", null)
                .show();
    }

    /**
     * Routes a task name to the activity: GO BACK calls onBackPressed, DO NOTHING returns, the two
     * Google Assist names call enable or disable, and any other name is only logged.
     */
    public void applyUserChoice(String taskName) {
        switch (taskName) {
            case TASK_GO_BACK:
                deviceScreenActivity.onBackPressed();
                break;
            case TASK_DO_NOTHING:
                break;

            case TASK_ENABLE_GOOGLE_ASSIST:
                deviceScreenActivity.enableGoogleAssist();
                break;

            case TASK_DISABLE_GOOGLE_ASSIST:
                deviceScreenActivity.disableGoogleAssist();
                break;

            default:
                Log.e(TAG, "applyUserChoice: INVALID TASK NAME");
        }
    }

}
