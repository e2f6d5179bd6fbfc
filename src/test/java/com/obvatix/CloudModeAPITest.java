/*
 * Tests CloudModeAPI's publish and queryStatus against StandInServer. setUp writes the server's
 * base URL into ServerURLs and sets a Cognito identity provider and token in AppHelper. A
 * BlindActivity is built without running its lifecycle and is given a waiting-screen layout, plus
 * a progress bar set by reflection into pbUpButton. An applied status reply hides that layout and
 * copies the CID into IoTHandler.cid. The results arrive asynchronously, so the tests poll: the
 * server's stored shadow after publish, and the layout's visibility after queryStatus.
 */
package com.obvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.Login.AppHelper;
import com.ServerURLs;
import com.standin.StandInServer;
import com.valsaRia.Device.Blind.BlindActivity;
import com.valsaRia.Device.Blind.IoTHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Wi-Fi mode through the cloud gateway: a command updates the hub's shadow, the status query reads it. */
@RunWith(RobolectricTestRunner.class)
public class CloudModeAPITest {
    private BlindActivity screen;

    @Before
    public void setUp() throws Exception {
        ServerURLs.base = StandInServer.start();
        AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Cognito);
        AppHelper.setAccessTokenString("id-token-1");
        // get() without setup() runs no lifecycle callbacks, so the views the tests observe are
        // supplied by hand.
        screen = Robolectric.buildActivity(BlindActivity.class).get();
        screen.setWaitingscreenLayout(new LinearLayout(screen));
        ReflectionHelpers.setField(screen, "pbUpButton", new ProgressBar(screen));
    }

    /**
     * Polls the thing's shadow up to 500 times, 10 ms apart (about 5 seconds), until desired.CID
     * equals cid. It returns null on timeout, which assertNotNull then reports.
     */
    private static JSONObject awaitShadow(String thing, String cid) throws Exception {
        for (int i = 0; i < 500; i++) {
            JSONObject s = StandInServer.shadow(thing);
            if (s != null && cid.equals(s.getJSONObject("state").getJSONObject("desired").optString("CID"))) return s;
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * Idles the main looper until the layout has the wanted visibility or 300 tries pass. It does
     * not fail by itself; the caller's assertion does.
     */
    private void awaitScreen(int visibility) throws InterruptedException {
        for (int i = 0; i < 300 && screen.getWaitingscreenLayout().getVisibility() != visibility; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aPublishedCommandIsAppliedAndTheStatusQueryTakesItsCid() throws Exception {
        CloudModeAPI.INSTANCE.publish("{\"state\":{\"desired\":{\"CID\":\"7\",\"state\":\"ON\"}}}", "HUB-G123456");
        // For hub HUB-G123456 the shadow is stored under the thing name WiFi_HUB-G_123456.
        JSONObject shadow = awaitShadow("WiFi_HUB-G_123456", "7");
        assertNotNull(shadow);
        // The server has copied the desired state into the reported state.
        assertEquals("ON", shadow.getJSONObject("state").getJSONObject("reported").getString("state"));

        // Starting from 1 means that reading 7 afterwards shows the query took the published CID.
        IoTHandler.cid = 1;
        CloudModeAPI.INSTANCE.queryStatus("HUB-G123456", screen);
        awaitScreen(View.GONE);
        assertEquals(View.GONE, screen.getWaitingscreenLayout().getVisibility());
        assertEquals(7, IoTHandler.cid);
    }

    @Test
    public void withTheGatewayDownACommandAndAStatusQueryOnlyLogAndTheScreenWaits() throws Exception {
        Throwable[] crashed = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashed[0] = e); // a crash of any thread ends an Android app
        StandInServer.stop();
        try {
            CloudModeAPI.INSTANCE.publish("{\"state\":{\"desired\":{\"CID\":\"8\",\"state\":\"ON\"}}}", "HUB-G123456");
            CloudModeAPI.INSTANCE.queryStatus("HUB-G123456", screen);
            // Waits until two CloudModeAPI log lines mention Exception (one per call), until any
            // thread crashes, or until 300 tries pass.
            for (int i = 0; i < 300 && crashed[0] == null && ShadowLog.getLogsForTag("CloudModeAPI").stream()
                    .filter(l -> l.msg.contains("Exception")).count() < 2; i++) {
                Thread.sleep(10);
            }
            assertNull(crashed[0]);
            shadowOf(Looper.getMainLooper()).idle();
            // No reply was applied, so the waiting layout stays visible.
            assertEquals(View.VISIBLE, screen.getWaitingscreenLayout().getVisibility());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            // Starts the server again and stores its base URL, so later tests reach it.
            ServerURLs.base = StandInServer.start();
        }
    }

    @Test
    public void aHubTheGatewayDoesNotKnowLeavesTheScreenWaiting() throws Exception {
        // Set to 3 so that an unchanged value shows no reply was applied.
        IoTHandler.cid = 3;
        CloudModeAPI.INSTANCE.queryStatus("HUB-G000000", screen);
        // Here the wait runs its full budget, because the screen is expected to stay visible.
        awaitScreen(View.GONE);
        assertEquals(View.VISIBLE, screen.getWaitingscreenLayout().getVisibility());
        assertEquals(3, IoTHandler.cid);
    }
}
