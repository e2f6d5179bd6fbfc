/*
 * Tests the valsaRia Series screen across its features. These are fire on/off over BLE with the
 * stored fire status, the target temperature and thermostat preferences, and the battery message
 * saved to DeviceDB. They also include renaming, the weekly reminder alarm and the notification it
 * posts, Google Assistant and Alexa through the hub, and WiFi mode with and without a hub. The
 * schedules launch, the thermostat popup, taps made while a command is busy, and back on the hub
 * alert are covered too. Devices come from device(...) or from stored, which writes a real
 * DeviceDB row for the tests that read or change it.
 */
package com.valsaRia.Device.Blind;

import static com.valsaRia.Device.ScreenTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.Login.AppHelper;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.standin.StandInServer;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.valsaRia.AlertReceiver;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Schedule.SchedulesActivity;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The "valsaRia Series" screen and what DeviceScreenActivity gives every device screen. */
@RunWith(RobolectricTestRunner.class)
public class BlindActivityTest {

    /** A fireplace stored in the zone (so it can be renamed), handed over as the device list does. */
    private static Device stored(int id, String name, String address, boolean overBle) {
        // The zone must exist before the device row refers to its ID.
        storeZone();
        DeviceDB db = new DeviceDB(app());
        db.open();
        // createDevice returns the new row id, which is then used to read the device back as
        // DeviceDB stored it.
        long row = db.createDevice(app(), id, ZONE.getZoneID(), "default_make", name, "Blind", "valsaRia Series", "Off",
                address, "default_password", 0, name, "default_make", "Channel 1", 0, "Channel 2", 0,
                "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
        Device d = db.getDevice((int) row);
        db.close();
        // Connection flags are set on the read-back device: BLE connected, or a cloud connection
        // of 1 in hub mode.
        d.setIsConnected(overBle);
        if (!overBle) d.setIsCloudInternetConnected(1);
        // The returned Device keeps the stored ID, so later DeviceDB lookups by getDeviceID find
        // this row.
        return new Device(d);
    }

    private static BlindActivity connected(Hm10Device fire, Device device) throws Exception {
        BlindActivity screen = open(BlindActivity.class, device);
        // Ready once AT+TEMP? has been received, the screen is linked and it is idle.
        waitFor(() -> fire.getReceived().contains("AT+TEMP?") && screen.getmIsConnected() && !screen.mIsProcessing);
        return screen;
    }

    @Test
    public void fireOnAndOffSendTheOnPressAndShowTheFlame() throws Exception {
        Hm10Device fire = bleDevice("BND-0001", "A4:C1:38:00:01:01");
        BlindActivity screen = connected(fire, device("BND-0001", "Blind", "valsaRia Series", fire.getAddress(), true));

        // Counted before the tap so that only the on press is searched.
        int before = fire.getReceived().size();
        screen.onButtonOnClick(null);
        waitFor(() -> since(fire, before).contains("AT+PIO21") && !screen.mIsProcessing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.videoView).getVisibility());
        // The fire state is written to the default preferences as "on".
        assertEquals("on", PreferenceManager.getDefaultSharedPreferences(screen).getString("fireStatus", ""));

        // The same "ON" press toggles the fireplace off.
        int afterOn = fire.getReceived().size();
        screen.offButtonOnClick(null);
        waitFor(() -> since(fire, afterOn).contains("AT+PIO21") && !screen.mIsProcessing);
        // After off, the flame view is gone and "fireStatus" reads "off".
        assertEquals(View.GONE, screen.findViewById(R.id.videoView).getVisibility());
        assertEquals("off", PreferenceManager.getDefaultSharedPreferences(screen).getString("fireStatus", ""));
    }

    @Test
    public void targetTemperatureUpAndDownAreStoredAndTurnTheThermostatOn() throws Exception {
        Hm10Device fire = bleDevice("BND-0002", "A4:C1:38:00:01:02");
        BlindActivity screen = connected(fire, device("BND-0002", "Blind", "valsaRia Series", fire.getAddress(), true));
        TextView target = screen.findViewById(R.id.tvTargetTemp);
        // The test starts from whatever target is shown: one up and two downs end one below it.
        int start = Integer.parseInt(target.getText().toString());

        screen.tempUpButtionOnClick(null);
        assertEquals(String.valueOf(start + 1), target.getText().toString());
        screen.tempDownButtionOnClick(null);
        screen.tempDownButtionOnClick(null);
        assertEquals(String.valueOf(start - 1), target.getText().toString());
        // The shown target is also stored as a string under "targetTemperature".
        assertEquals(String.valueOf(start - 1), PreferenceManager.getDefaultSharedPreferences(screen).getString("targetTemperature", ""));
        // Changing the target also sets "themoStat" to "on".
        assertEquals("on", PreferenceManager.getDefaultSharedPreferences(screen).getString("themoStat", ""));
    }

    @Test
    public void batteryViewShowsTheLevelTheDeviceReports() throws Exception {
        Hm10Device fire = bleDevice("BND-0003", "A4:C1:38:00:01:03");
        fire.setBattery(30);
        // Stored with ID 31, so the screen has a DeviceDB row for the battery level it saves.
        BlindActivity screen = connected(fire, stored(31, "BND-0003", fire.getAddress(), true));
        TextView message = screen.findViewById(R.id.batteryMessage);
        // A reported level of 30 produces the critical message.
        waitWithClock(() -> message.getText().toString().startsWith("Battery health is critical"));

        screen.batteryButtonOnClick(null);
        // The battery button opens the info page, and cancel hides it again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.batteryInfoPageLayout).getVisibility());
        screen.cancelInBatteryInfoButtonOnClick(null);
        assertEquals(View.GONE, screen.findViewById(R.id.batteryInfoPageLayout).getVisibility());
    }

    @Test
    public void aGoodBatteryIsShownAndSavedForTheDevice() throws Exception {
        Hm10Device fire = bleDevice("BND-0011", "A4:C1:38:00:01:11");
        fire.setBattery(90);
        Device device = stored(34, "BND-0011", fire.getAddress(), true);
        BlindActivity screen = connected(fire, device);
        TextView message = screen.findViewById(R.id.batteryMessage);
        // A level of 90 gives the good message.
        waitWithClock(() -> message.getText().toString().equals("Battery health is good."));
        DeviceDB db = new DeviceDB(app());
        db.open();
        // The reported level is written to this device's row, which is found by its ID.
        assertEquals(90, db.getDevice(device.getDeviceID()).getBattery_level());
        db.close();
    }

    @Test
    public void renameChangesTheTitleAndTheStoredName() throws Exception {
        Hm10Device fire = bleDevice("BND-0004", "A4:C1:38:00:01:04");
        Device device = stored(32, "BND-0004", fire.getAddress(), true);
        BlindActivity screen = connected(fire, device);

        // Settings shows ed1; OK applies the new name to the title, hides the page and writes the
        // description column.
        screen.settingButtonOnClick(new View(screen));
        ((EditText) screen.findViewById(R.id.ed1)).setText("Den fire");
        screen.settingPageOkOnClick(null);

        assertEquals("Den fire", ((TextView) screen.findViewById(R.id.blind_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.settingPage).getVisibility());
        DeviceDB db = new DeviceDB(app());
        db.open();
        assertEquals("Den fire", db.getDevice(device.getDeviceID()).getDescription());
        db.close();
    }

    @Test
    public void reminderAlarmIsSetForAWeekAndCancelled() throws Exception {
        // Lets the shadow AlarmManager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Hm10Device fire = bleDevice("BND-0005", "A4:C1:38:00:01:05");
        BlindActivity screen = connected(fire, device("BND-0005", "Blind", "valsaRia Series", fire.getAddress(), true));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));

        // now is taken before the switch, so the trigger time minus now should be about 604800000
        // ms, which is seven days (7 × 24 × 3600 × 1000); one minute of slack covers the time in
        // between.
        long now = System.currentTimeMillis();
        ((Switch) screen.findViewById(R.id.switch_notification)).setChecked(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - now - 604800000L) < 60000);
        // The alarm's PendingIntent targets AlertReceiver.
        assertEquals(AlertReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The label follows the switch.
        assertEquals("Notification: On", ((TextView) screen.findViewById(R.id.notificationStatusTextView)).getText().toString());

        ((Switch) screen.findViewById(R.id.switch_notification)).setChecked(false);
        // Switching off cancels the alarm, leaving none scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("Notification: Off", ((TextView) screen.findViewById(R.id.notificationStatusTextView)).getText().toString());
    }

    @Test
    public void theAlarmPostsThePilotReminder() {
        // Calling the receiver directly posts the notification without waiting for the alarm.
        new AlertReceiver().onReceive(app(), new Intent(app(), AlertReceiver.class));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The first posted notification must have this title.
        assertEquals("7 Day Pilot Notification", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void googleAssistantDeviceIsAddedAndRemoved() throws Exception {
        hubAndGateway("HUB-G123456");
        // The Cognito sub keys the assistant device list that the server keeps.
        AppHelper.setCognitoSub("sub-ga-1");
        Hm10Device fire = bleDevice("BND-0006", "A4:C1:38:00:01:06");
        BlindActivity screen = connected(fire, device("BND-0006", "Blind", "valsaRia Series", fire.getAddress(), true));

        screen.enableGoogleAssist();
        shownAlert("Google Assistant Enabled");
        // After enabling, the server's list for this sub holds the device under its name.
        assertTrue(StandInServer.assistantDevices("cognito", "sub-ga-1").containsKey("BND-0006"));
        screen.disableGoogleAssist();
        shownAlert("Google Assistant Disabled");
        // Disabling removes it from the same list.
        assertFalse(StandInServer.assistantDevices("cognito", "sub-ga-1").containsKey("BND-0006"));
    }

    @Test
    public void alexaUploadStoresTheZonesDeviceList() throws Exception {
        hubAndGateway("HUB-G123456");
        AppHelper.setCognitoSub("sub-alexa-1");
        Hm10Device fire = bleDevice("BND-0007", "A4:C1:38:00:01:07");
        // Stored with ID 33, so the zone has a device row that the uploaded list can include.
        BlindActivity screen = connected(fire, stored(33, "BND-0007", fire.getAddress(), true));

        screen.enableAlexa(true);
        // Runs the pending main-looper work before the uploaded list is read back.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The list is read under a key that ends with the Cognito sub set above.
        String list = new AmazonS3Client(new CognitoCachingCredentialsProvider(app(), "YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1))
                .getObjectAsString("example-userfiles-bucket", "device_lists/devices_sub-alexa-1.json");
        assertNotNull(list);
        // The first device of the first zone in the uploaded JSON.
        JSONObject device = new JSONObject(list).getJSONArray("zones").getJSONObject(0).getJSONArray("devices").getJSONObject(0);
        assertEquals("BND-0007", device.getString("btN"));
        // bMAC is the address without colons: A4:C1:38:00:01:07 becomes A4C138000107.
        assertEquals("A4C138000107", device.getString("bMAC"));
        shownAlert("Complete");
    }

    @Test
    public void inWifiModeTheHubAnswersAndPowerGoesThroughTheGateway() throws Exception {
        hubAndGateway("HUB-G123456");
        BlindActivity screen = open(BlindActivity.class, device("BND-0008", "Blind", "valsaRia Series", "A4:C1:38:00:01:08", false));
        // The status query of onResume hides the waiting screen once the gateway answers.
        waitFor(() -> screen.findViewById(R.id.waitingscreenLayout).getVisibility() == View.GONE);

        screen.onButtonOnClick(null);
        // Passes once the gateway has an ON for BND-0008 under the hub's WiFi name.
        waitFor(() -> gatewayGot("WiFi_HUB-G_123456", "ON", "BND-0008"));
        // The thermostat is not offered over the hub.
        TextView target = screen.findViewById(R.id.tvTargetTemp);
        String before = target.getText().toString();
        screen.tempUpButtionOnClick(null);
        assertEquals(before, target.getText().toString());
    }

    @Test
    public void wifiModeWithoutAHubAsksForOne() throws Exception {
        BlindActivity screen = open(BlindActivity.class, device("BND-0009", "Blind", "valsaRia Series", "A4:C1:38:00:01:09", false));
        // With no hub set up, this alert is shown and the screen stays unconnected.
        shownAlert("WIFI Hub Required");
        assertFalse(screen.getmIsConnected());
    }

    @Test
    public void timerOpensTheSchedulesOfThisZoneAndDevice() throws Exception {
        Hm10Device fire = bleDevice("BND-0010", "A4:C1:38:00:01:10");
        BlindActivity screen = connected(fire, device("BND-0010", "Blind", "valsaRia Series", fire.getAddress(), true));
        screen.bTimerButtonOnClick(null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SchedulesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ZONE.getZoneID(), ((Zone) next.getSerializableExtra("Zone")).getZoneID());
        assertEquals("BND-0010", ((Device) next.getSerializableExtra("Device")).getName());
    }

    @Test
    public void thermoPopupReturnsThePickedState() {
        // The popup is built and set up on its own, outside any device screen.
        ThermoPopupActivity popup = Robolectric.buildActivity(ThermoPopupActivity.class).setup().get();
        popup.findViewById(R.id.thermoRedButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        // Red finishes the popup with RESULT_OK and "red" under "thermoStateBtnClickStatus".
        assertEquals("red", shadowOf(popup).getResultIntent().getStringExtra("thermoStateBtnClickStatus"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aFlameChangeTheBusyLinkDropsLeavesTheShownStatus() throws Exception {
        Hm10Device fire = bleDevice("BND-0012", "A4:C1:38:00:01:12");
        BlindActivity screen = connected(fire, device("BND-0012", "Blind", "valsaRia Series", fire.getAddress(), true));
        screen.findViewById(R.id.bBlindUpButton).performClick();
        // Off is tapped while the on press is still being sent: the screen sends nothing for it.
        screen.findViewById(R.id.offButton).performClick();
        // Only the on press is waited for.
        waitFor(() -> fire.getReceived().contains("AT+PIO21") && !screen.mIsProcessing);
        // The stored status and the visible flame still say on, so the off tap changed nothing.
        assertEquals("on", PreferenceManager.getDefaultSharedPreferences(screen).getString("fireStatus", ""));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.videoView).getVisibility());
    }

    @Test
    public void googleAssistantInAZoneWithoutAHubAsksForOne() throws Exception {
        hubAndGateway("HUB-G123456");
        Hm10Device fire = bleDevice("BND-0013", "A4:C1:38:00:01:13");
        // The first, hub zone's screen is opened and connected before the cabin screen is built.
        connected(fire, device("BND-0013", "Blind", "valsaRia Series", fire.getAddress(), true));
        // Then a fireplace of another zone, which has no hub.
        Intent intent = new Intent(app(), BlindActivity.class).putExtra("Zone", new Zone(2, "Cabin", "Calgary", 51.05, -114.07))
                .putExtra("Device", device("BND-0014", "Blind", "valsaRia Series", "A4:C1:38:00:01:14", true));
        // Built directly from this intent so that the screen gets the cabin zone and its device.
        BlindActivity screen = Robolectric.buildActivity(BlindActivity.class, intent).setup().get();
        screen.enableGoogleAssist();
        shownAlert("Hub Connection");
    }

    @Test
    public void backOnTheHubAlertGoesBackOnce() throws Exception {
        BlindActivity screen = open(BlindActivity.class, device("BND-0015", "Blind", "valsaRia Series", "A4:C1:38:00:01:15", false));
        AlertDialog alert = shownAlert("WIFI Hub Required");
        // A key-down and a key-up together form one back press.
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        int zoneScreens = 0;
        // Drains every activity the screen started and counts only the ZoneContentsActivity
        // launches.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (ZoneContentsActivity.class.getName().equals(next.getComponent().getClassName())) zoneScreens++;
        }
        // Exactly one launch: a second would mean one back press navigated twice.
        assertEquals(1, zoneScreens);
    }
}
