package com.valsaRia.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Login.AppHelper;
import com.Login.LoginActivity;
import com.ServerURLs;
import com.standin.StandInServer;
import com.standin.ble.BlePeripheral;
import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.ZoneDB;
import com.valsaRia.BaseBleServiceActivity;
import com.valsaRia.R;
import com.valsaRia.SplashScreenActivity;
import com.valsaRia.Zone;
import com.valsaRia.ZonesActivity;

import host.Standins;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens device screens as their device classes do, with the BLE and web stand-ins around them. */
public final class ScreenTestSupport {
    /** The application of the running test (a new one for each test). */
    public static Application app() {
        // This is fetched on each call rather than kept in a field, which would hold an earlier
        // test's application.
        return RuntimeEnvironment.getApplication();
    }
    public static final Zone ZONE = new Zone(1, "Home", "Toronto", 43.65, -79.38);

    private ScreenTestSupport() {
    }

    /** A device of the zone, as the device list hands it to a screen (a plain Device copy). */
    public static Device device(String name, String type, String model, String address, boolean overBle) {
        Device d = new Device("valsaRia", name, type, model);
        d.setDeviceAddress(address);
        d.setDescription(name);
        d.setIsConnected(overBle);
        // A device not reached over BLE is marked as reached through the internet instead.
        if (!overBle) d.setIsCloudInternetConnected(1);
        return new Device(d);
    }

    public static <A extends Activity> A open(Class<A> screen, Device device) {
        Intent intent = new Intent(app(), screen).putExtra("Device", device).putExtra("Zone", ZONE);
        // setup() takes the screen through create, start and resume, as a launch would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static Hm10Device bleDevice(String name, String address) {
        return near(new Hm10Device(name, address));
    }

    /** Puts the device near the phone, alone in a new radio. */
    public static <T extends BlePeripheral> T near(T device) {
        // Any device added to an earlier radio is no longer in range.
        return BleRadio.install(app()).add(device);
    }

    /** Stores ZONE, as the zone list does: a zone's device rows need it (foreign key). */
    public static void storeZone() {
        storeZone(ZONE);
    }

    /** Stores the zone's row, as the zone list does: a zone's device rows need it (foreign key). */
    public static void storeZone(Zone zone) {
        ZoneDB zones = new ZoneDB(app());
        zones.open();
        zones.createZone(zone.getZoneID(), zone.getName(), zone.getLocation(), zone.getLatitude(), zone.getLongitude());
        zones.close();
    }

    /** The web stand-in up and the user signed in, as the gateway wants. */
    public static void signedInAtGateway() throws Exception {
        ServerURLs.base = StandInServer.start();
        AppHelper.setIdentityProvider(AppHelper.SignInIdentityProvider.Cognito);
        AppHelper.setAccessTokenString("id-token-1");
    }

    /** The zone's Wi-Fi hub (as the hub set-up stores it), on line at the gateway, and the web stand-in signed in. */
    public static void hubAndGateway(String hubName) throws Exception {
        signedInAtGateway();
        // The thing name takes characters 5 to 10 of the hub's name, so "HUB-G123456" gives
        // "WiFi_HUB-G_123456". A name shorter than 11 characters throws.
        StandInServer.shadowFor("WiFi_HUB-G_" + hubName.substring(5, 11));
        storeZone();
        DeviceDB db = new DeviceDB(app());
        db.open();
        db.createDevice(app(), 90, ZONE.getZoneID(), "default_make", hubName, "Hub", "default_make", "Off",
                "A4:C1:38:00:00:99", "default_password", 0, "Hub", "default_make", "Channel 1", 0,
                "Channel 2", 0, "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
        db.close();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This runs up to 1500 rounds of 20 ms, about 30 s. idle() runs only what is due now and
        // the looper's clock stays put, so delayed posts never run here.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The test fails if the condition never came true.
        assertTrue(condition.getAsBoolean());
    }

    /** The screen shows that the server answered a Wi-Fi command (so no answer is left for the next test). */
    public static boolean answered(String command) {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The message must begin with the command in double quotes.
        return shown != null && String.valueOf(shadowOf(shown).getMessage()).startsWith("\"" + command + "\"");
    }

    /** The alert of this title that the screen has shown (waited for), whatever was shown after it. */
    public static AlertDialog shownAlert(String title) throws InterruptedException {
        // A one-element array is used because the lambda cannot assign a local.
        AlertDialog[] shown = {null};
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) shown[0] = (AlertDialog) d;
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** As waitFor, but the main looper's clock moves on with the wait, so delayed posts run. */
    public static void waitWithClock(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            // The clock moves 20 ms each round, in step with the real sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** As waitWithClock, for ms milliseconds (for anything sent late). */
    public static void settleWithClock(long ms) throws InterruptedException {
        // The time is measured on the wall clock. waitWithClock gives up after 1500 rounds, so ms
        // must stay well under 30000.
        long end = System.currentTimeMillis() + ms;
        waitWithClock(() -> System.currentTimeMillis() > end);
    }

    public static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, at the view's corner, with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0f, 0f, 0));
    }

    /** A held flame arrow (Sky Smart, SSN, SSV) whose gesture the system cancels sends nothing more. */
    public static void cancelledHoldSendsNoMore(Activity screen, Hm10Device fire) throws InterruptedException {
        touch(screen.findViewById(R.id.upArrow), MotionEvent.ACTION_DOWN);
        waitWithClock(() -> fire.getReceived().contains("AT+PIO21"));
        // The system takes the gesture away (no lift comes).
        touch(screen.findViewById(R.id.upArrow), MotionEvent.ACTION_CANCEL);
        // The first wait lets anything already on its way arrive before the count is taken.
        settleWithClock(1500);
        int sent = fire.getReceived().size();
        settleWithClock(3000);
        // Nothing may arrive over the next 3 s.
        assertEquals(sent, fire.getReceived().size());
    }

    /** A held flame arrow (SSN, SSV) ends with its screen: nothing of the closed screen is left to run. */
    public static <A extends BaseBleServiceActivity> void holdEndsWithTheScreen(Class<A> screen, String model, Hm10Device fire) throws InterruptedException {
        ActivityController<A> controller = Robolectric.buildActivity(screen, new Intent(app(), screen)
                .putExtra("Device", device(fire.getName(), "Blind", model, fire.getAddress(), true)).putExtra("Zone", ZONE)).setup();
        // This waits out the screen's opening commands so the press meets an idle screen.
        waitFor(() -> fire.getReceived().contains("AT+MPIO1BF") && !controller.get().mIsProcessing);
        touch(controller.get().findViewById(R.id.upArrow), MotionEvent.ACTION_DOWN);
        waitWithClock(() -> fire.getReceived().contains("AT+PIO21"));
        // The screen closes with the arrow still held, so no lift is ever sent.
        controller.pause().stop().destroy();
        settleWithClock(7000);
        // Zero means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** In Wi-Fi mode a target arrow (Sky Smart, SSN, SSV) leaves the waiting overlay hidden. */
    public static void targetArrowLeavesTheScreenFree(Activity screen) throws InterruptedException {
        View waiting = screen.findViewById(R.id.waitingscreenLayout);
        // The overlay from opening must be gone first, or the check below proves nothing.
        waitFor(() -> waiting.getVisibility() == View.GONE);
        screen.findViewById(R.id.tempUpButton).performClick();
        // This gives any delayed show of the overlay 4 s of clock to happen.
        settleWithClock(4000);
        assertEquals(View.GONE, waiting.getVisibility());
    }

    /** The waiting overlay of a target set (Sky Smart, SSN, SSV) goes once the fire goes out of range. */
    public static void waitEndsWhenTheFireGoesAway(Activity screen, BlePeripheral fire) throws InterruptedException {
        // The overlay must be up before the fire is switched off.
        waitWithClock(() -> screen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.VISIBLE);
        fire.powerOff();
        waitWithClock(() -> screen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);
    }

    /** Waits for a Sky Smart screen to show a status: inside and outside temperature, fire on or off. */
    public static void showsStatus(Activity screen, String inside, String outside, boolean fire) throws InterruptedException {
        int onButton = fire ? R.drawable.on_button : R.drawable.off_button_grey;
        waitWithClock(() -> inside.equals(((TextView) screen.findViewById(R.id.insideTemp)).getText().toString())
                && outside.equals(((TextView) screen.findViewById(R.id.outsideTemp)).getText().toString())
                && shadowOf(((ImageView) screen.findViewById(R.id.bBlindUpButton)).getDrawable()).getCreatedFromResId() == onButton);
    }

    /** Taps the target temperature down to {@code target}. */
    public static void tapTargetDownTo(Activity screen, int target) {
        TextView shown = screen.findViewById(R.id.tvTargetTemp);
        // The target must be reachable by stepping down, or this loop never ends. The shown text
        // must also parse as an integer.
        while (Integer.parseInt(shown.getText().toString()) > target) {
            screen.findViewById(R.id.tempDownButton).performClick();
        }
    }

    /** The commands the device received after the first {@code from}. */
    public static List<String> since(Hm10Device d, int from) {
        List<String> all = d.getReceived();
        // Math.min turns a from beyond the end into an empty list: with 5 received and from = 7,
        // the result is empty.
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** The hub's shadow got a command whose state is {@code state} and whose BT_ID is {@code device}. */
    public static boolean gatewayGot(String thing, String state, String device) {
        try {
            // Any failure reading the shadow, such as a missing key, reads as false, so waitFor
            // can poll this before the command lands.
            org.json.JSONObject s = StandInServer.shadow(thing);
            if (s == null) return false;
            org.json.JSONObject desired = s.getJSONObject("state").getJSONObject("desired");
            return state.equals(desired.optString("state"))
                    && device.equals(desired.getJSONObject("CMD_LST").optString("BT_ID"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The screen of that class that the app opens next (waited for), set up as the phone would. */
    public static <A extends Activity> A opened(Activity from, Class<A> screen) throws InterruptedException {
        Intent[] next = {null};
        waitWithClock(() -> {
            // Started intents are taken in order until one matches, and those passed over are
            // dropped.
            for (Intent i; next[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) next[0] = i;
            }
            return next[0] != null;
        });
        // Robolectric only records the start, so the screen is built here from that intent.
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    /** A start of the app: the login screen that the launcher opens after its second. */
    public static LoginActivity launch() throws InterruptedException {
        // The splash opens login after a delay, and opened's clock-moving wait lets that delayed
        // start run.
        return opened(Robolectric.buildActivity(SplashScreenActivity.class).setup().get(), LoginActivity.class);
    }

    /** A confirmed user of the sign-in pool signs in on the login screen of a start; the zone list it reaches. */
    public static ZonesActivity signedInFromLauncher(String email, String password) throws InterruptedException {
        // The user must exist in the pool before the login screen signs in.
        Standins.addUser(email, password);
        LoginActivity login = launch();
        Standins.signIn(login, email, password);
        return opened(login, ZonesActivity.class);
    }
}
