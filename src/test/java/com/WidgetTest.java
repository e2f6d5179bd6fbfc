/*
 * Drives the home-screen widget end to end under Robolectric. Devices are added through
 * BleTapAddDeviceSpecial against a BleRadio installed for each test. A widget is then created, and
 * its configure activity, found through the provider's metadata, links it to one device. A tap on
 * the widget's button starts AppWidgetBleService, and the result is read back from the widget's
 * status text. The LauncherWidgets shadow makes partial updates show on the displayed views, and
 * the status checks depend on that. Helpers wait by moving the main looper's clock in small steps,
 * because the outcome arrives after time passes rather than at once.
 */
package com;

import static com.valsaRia.Device.ScreenTestSupport.ZONE;
import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.LORVINIX.WidgetConfigActivity;
import com.LORVINIX.WidgetPrefsKt;
import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.valsaRia.BleTapAddDeviceSpecial;
import com.valsaRia.NotificationHandler;
import com.valsaRia.R;
import com.valsaRia.ZoneContentsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.LauncherWidgets.class)
public class WidgetTest {
    /** Robolectric's widget host lacks partial updates; this applies them to the shown widget, as a launcher does. */
    @Implements(AppWidgetManager.class)
    public static class LauncherWidgets extends ShadowAppWidgetManager {
        /**
         * Without this override, partial updates would not reach the views returned by getViewFor,
         * so shown() would not see the service's status changes.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private Application app;
    private AppWidgetManager manager;
    private BleRadio radio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        radio = BleRadio.install(app);
        storeZone(); // devices belong to a zone (foreign key)
    }

    @After
    public void tearDown() {
        // Ends the radio installed in setUp for this test.
        radio.shutdown();
    }

    /**
     * Polls up to 300 times. Each round moves the main looper's clock 20 ms, reads the value, then
     * sleeps 10 ms of real time, and the first non-null value is returned. This allows at most 6
     * seconds of looper time before failing with "timed out".
     */
    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null) return v;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    /** Adds a WB2-I found near the phone, as TapNGo's add screen for it does, with the model of the tapped icon. */
    private void added(String name, String address, int modelIcon) {
        // The extras are the zone stored in setUp, the device's advertised name and its address.
        Intent found = new Intent(app, BleTapAddDeviceSpecial.class).putExtra("Zone", ZONE)
                .putExtra("DeviceName", name).putExtra("DeviceAddress", address);
        BleTapAddDeviceSpecial add = Robolectric.buildActivity(BleTapAddDeviceSpecial.class, found).setup().get();
        // The clicked model icon sets the model stored with the device; the set-up list filters by
        // it, as the model2 test shows.
        add.findViewById(modelIcon).performClick();
        add.findViewById(R.id.addDeviceButton).performClick();
    }

    /** A new widget, and the set-up screen its provider names, opened by the launcher for it. */
    private WidgetConfigActivity newWidget() throws Exception {
        // The widget is created with the provider class and layout, so its views exist for
        // getViewFor before any set-up.
        int widgetId = shadowOf(manager).createWidget(valsaRiaWidget.class, R.layout.i_flame_widget);
        PackageManager pm = app.getPackageManager();
        XmlResourceParser info = pm.getReceiverInfo(new ComponentName(app, valsaRiaWidget.class), PackageManager.GET_META_DATA)
                .loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.next() != XmlResourceParser.START_TAG) ;
        String configure = info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent setUp = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        // Checks that the activity named in the metadata also answers the APPWIDGET_CONFIGURE
        // action inside this package, which is how a launcher finds it.
        assertEquals(configure, pm.resolveActivity(setUp, 0).activityInfo.name);
        // The widget id extra tells the set-up screen which widget it configures; its result
        // intent carries the id back.
        setUp.setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(WidgetConfigActivity.class, setUp).setup().get();
    }

    /** Sets a new widget up for the device listed as "zone: name". */
    private int placedWidget(String row) throws Exception {
        WidgetConfigActivity setUp = newWidget();
        ListView list = setUp.findViewById(R.id.widgetDevices);
        // Items are the "zone: name" strings, and each row whose text equals row is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (row.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        // A configured widget must finish with RESULT_OK. The id it returns (-1 if absent) is the
        // id later taps use.
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());
        return shadowOf(setUp).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    }

    private String shown(int widgetId, int viewId) {
        // Reads one TextView's text from the widget's displayed views, which LauncherWidgets keeps
        // current.
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** The widget's status once the task it started has ended (the device's replies, as a list). */
    private String outcome(int widgetId) {
        // A status starting with "[" is the finished list of replies; any other text yields null,
        // so await keeps polling. For example, "[OK]" ends the wait.
        return await(() -> shown(widgetId, R.id.widget_status).startsWith("[") ? shown(widgetId, R.id.widget_status) : null);
    }

    /** A tap on the widget's button as the launcher shows it: the provider's click broadcast starts the service. */
    private Intent tap(int widgetId) {
        shadowOf(app).clearStartedServices(); // an earlier tap's service, and the Bluetooth service it bound
        // Clicking fires the intent the provider set on the button. Idling then delivers the
        // broadcast so the provider can start the service.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when no service was started, as for a widget with no device.
        return shadowOf(app).getNextStartedService();
    }

    /**
     * The recorded start is only an intent, so this creates the service and delivers that intent
     * with flags 0 and startId 1.
     */
    private AppWidgetBleService run(Intent serviceIntent) {
        ServiceController<AppWidgetBleService> c = Robolectric.buildService(AppWidgetBleService.class, serviceIntent).create();
        c.startCommand(0, 1);
        return c.get();
    }

    @Test
    public void twoWidgetsSetUpForTwoFiresEachDriveTheirOwn() throws Exception {
        Hm10Device den = radio.add(new Hm10Device("WB2-I0021", "A4:C1:38:00:00:21"));
        Hm10Device patio = radio.add(new Hm10Device("WB2-I0022", "A4:C1:38:00:00:22"));
        // Both devices get the same model and zone, so both show in the set-up list under Home.
        added(den.getName(), den.getAddress(), R.id.model1);
        added(patio.getName(), patio.getAddress(), R.id.model1);
        int denWidget = placedWidget("Home: WB2-I0021");
        int patioWidget = placedWidget("Home: WB2-I0022");
        assertEquals("WB2-I0021", shown(denWidget, R.id.title));
        assertEquals("WB2-I0022", shown(patioWidget, R.id.title));

        AppWidgetBleService service = run(tap(denWidget));
        String outcome = outcome(denWidget);
        assertTrue(outcome, outcome.contains("OK"));
        // The den's output '2' must be on, and the patio device must have received nothing.
        assertTrue(den.getOutput('2'));
        assertTrue(patio.getReceived().isEmpty());
        // After 16 seconds of looper time, the service is expected to have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // as the system does with a stopped service

        // A tap on the second widget drives the patio device, which shows each widget keeps its
        // own link.
        run(tap(patioWidget));
        outcome(patioWidget);
        assertTrue(patio.getOutput('2'));
    }

    @Test
    public void aTapWithTheZoneGridLeftInTheBackgroundTurnsTheFireOn() throws Exception {
        Hm10Device fire = radio.add(new Hm10Device("WB2-I0041", "A4:C1:38:00:00:41"));
        added(fire.getName(), fire.getAddress(), R.id.model1);
        int widgetId = placedWidget("Home: WB2-I0041");
        // The zone's grid, then Home: the grid stays stopped and must let the widget's broadcasts be.
        ZoneContentsActivity grid = Robolectric.buildActivity(ZoneContentsActivity.class, new Intent(app, ZoneContentsActivity.class)
                .putExtra("Zone", ZONE)).setup().pause().stop().get();
        // The tap comes once the grid's scan has seen the fire: the scan holds the app's task queue until then.
        await(() -> grid.getDBDevices().get(0).isConnected() ? true : null);

        // The tap is made while the grid activity is stopped but not destroyed.
        run(tap(widgetId));
        String outcome = outcome(widgetId);
        assertTrue(outcome, outcome.contains("OK"));
        assertTrue(fire.getOutput('2'));
    }

    @Test
    public void theSetUpListsNoOtherModelAndBackCancelsIt() throws Exception {
        added("WB2-I0031", "A4:C1:38:00:00:31", R.id.model2); // "Firebug Series"
        WidgetConfigActivity setUp = newWidget();
        // The model2 device is left out of the list, so the count is 0 and the no-devices view is
        // visible.
        assertEquals(0, ((ListView) setUp.findViewById(R.id.widgetDevices)).getCount());
        assertEquals(View.VISIBLE, setUp.findViewById(R.id.widgetNoDevices).getVisibility());
        // Going back before choosing a device gives RESULT_CANCELED and finishes the screen, so a
        // launcher would not place the widget.
        setUp.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setUp).getResultCode());
        assertTrue(setUp.isFinishing());
    }

    @Test
    public void aWidgetWhoseDeviceIsGoneShowsTheError() throws Exception {
        added("WB2-I0012", "A4:C1:38:00:00:12", R.id.model1);
        int widgetId = placedWidget("Home: WB2-I0012");
        // Gets the device id that the set-up stored for this widget.
        int deviceId = WidgetPrefsKt.widget_device_linking(true, widgetId, null);
        DeviceDB db = new DeviceDB(app);
        db.open();
        // Deletes that device's row, which leaves the widget linked to an id with no device.
        db.deleteDevice(db.getDevice(deviceId));
        db.close();

        AppWidgetBleService service = run(tap(widgetId));
        // The status shows this exact error text with the missing id appended.
        assertEquals("Error No device found with device id =" + deviceId, shown(widgetId, R.id.widget_status));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRestartByTheSystemWithNoIntentStopsTheService() {
        // A started service that the system killed comes back sticky, with a null intent.
        AppWidgetBleService service = Robolectric.buildService(AppWidgetBleService.class).create().get();
        // Flags 0 and startId 2 with a null intent, as a sticky restart delivers; the service must
        // then stop itself.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aWidgetWithNoDeviceStartsNothing() {
        // A widget that was never configured has no linked device, so its title shows the
        // widget_no_device string.
        int widgetId = shadowOf(manager).createWidget(valsaRiaWidget.class, R.layout.i_flame_widget);
        assertEquals(app.getString(R.string.widget_no_device), shown(widgetId, R.id.title));
        // The tap starts no service, so tap returns null.
        assertNull(tap(widgetId));
    }

    @Test
    public void pilotNotificationIsPosted() {
        new NotificationHandler().showNotification(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Looks up the notification posted under id 20190705 and compares its title.
        assertEquals("7 Day Pilot Notification",
                shadowOf(shadowOf(nm).getNotification(20190705)).getContentTitle().toString());
    }

    @Test
    public void testNewFeatureOpens() {
        TestNewFeature screen = Robolectric.buildActivity(TestNewFeature.class).setup().get();
        // Only checks that the screen goes through setup and has a content root view.
        assertNotNull(screen.findViewById(android.R.id.content));
    }
}
