package com.valsaRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.Login.AppHelper;
import com.ServerURLs;
import com.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a device to, and removing it from, Google Assistant through the smart-home backend. */
@RunWith(RobolectricTestRunner.class)
public class RestApiClientTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        ServerURLs.base = StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Cognito);
    }

    /**
     * Returns the newest dialog only when it differs from before, so the dialog from an earlier
     * call is never taken for the new one. It polls about five seconds in all, then throws.
     */
    private AlertDialog awaitDialog(AlertDialog before) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != before) return d;
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void addsThenDeletesTheDeviceAndSaysSo() throws Exception {
        AppHelper.setAccessTokenString("id-token-1");
        // A fresh user name per run keeps devices stored in earlier runs out of the checks.
        String user = "user-" + System.nanoTime();
        RestApiClient client = new RestApiClient(activity);

        client.addNewDeviceToGoogleActions(user, "HUB-G123456", "Living room", "dev-1", "AA:BB:CC:DD:EE:FF", "a@example.org", "Blind");
        AlertDialog added = awaitDialog(null);
        assertEquals("Google Assistant Enabled", shadowOf(added).getTitle().toString());
        assertEquals("Living room", StandInServer.assistantDevices("cognito", user).get("dev-1").getString("name"));

        client.deleteExistingDevice(user, "dev-1");
        // Passing the added dialog makes the wait skip it and return only the delete's dialog.
        AlertDialog deleted = awaitDialog(added);
        assertEquals("Google Assistant Disabled", shadowOf(deleted).getTitle().toString());
        assertFalse(StandInServer.assistantDevices("cognito", user).containsKey("dev-1"));
    }

    @Test
    public void aRefusedRequestShowsTheErrorDialog() throws Exception {
        // With an empty token the request is refused, so the error dialog shows and nothing is
        // stored for the user.
        AppHelper.setAccessTokenString("");
        String user = "user-" + System.nanoTime();
        new RestApiClient(activity).addNewDeviceToGoogleActions(user, "HUB-G1", "Den", "dev-2", "AA", "a@example.org", "Blind");

        AlertDialog d = awaitDialog(null);
        assertEquals("Something went wrong", shadowOf(d).getTitle().toString());
        assertTrue(StandInServer.assistantDevices("cognito", user).isEmpty());
    }
}
