package com;

import static com.valsaRia.Device.ScreenTestSupport.storeZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.LORVINIX.WidgetPrefsKt;
import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.torvoto.db.DeviceDB;
import com.valsaRia.NotificationHandler;
import com.valsaRia.R;
import com.valsaRia.Zone;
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
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private Application app;
    private AppWidgetManager manager;
    private BleRadio radio;
    private final Zone home = new Zone(1, "Home", "Toronto", 43.6525, -79.3830);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        radio = BleRadio.install(app);
        storeZone(home); // devices belong to a zone (foreign key)
    }

    @After
    public void tearDown() {
        radio.shutdown();
    }

    private static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null) return v;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    private int storedDevice(String name, String address) {
        DeviceDB db = new DeviceDB(app);
        db.open();
        long id = db.createDevice(app, 0, 1, "valsaRia", name, "Fireplace", "valsaRia Series", "OFF", address, "000000", 1,
                "", "", "", 0, "", 0, "", 0, "", 0, "", 0, false);
        db.close();
        return (int) id;
    }

    /** Places a widget for the device (as the widget's set-up does) and lets the provider draw it. */
    private int placedWidget(int deviceId) {
        int widgetId = shadowOf(manager).createWidget(valsaRiaWidget.class, R.layout.i_flame_widget);
        WidgetPrefsKt.widget_device_linking(false, widgetId, deviceId);
        new valsaRiaWidget().onUpdate(app, manager, new int[]{widgetId});
        return widgetId;
    }

    private String shown(int widgetId, int viewId) {
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** What a tap on the widget's button sends: the provider's click broadcast, then the service it starts. */
    private Intent tap(int widgetId) {
        PendingIntent click = ValsaRiaWidgetKt.getPendingSelfIntent(app, ValsaRiaWidgetKt.MyOnClick, widgetId);
        new valsaRiaWidget().onReceive(app, shadowOf(click).getSavedIntent());
        return shadowOf(app).getNextStartedService();
    }

    private AppWidgetBleService run(Intent serviceIntent) {
        ServiceController<AppWidgetBleService> c = Robolectric.buildService(AppWidgetBleService.class, serviceIntent).create();
        c.startCommand(0, 1);
        return c.get();
    }

    @Test
    public void widgetPlacedForADeviceShowsIt() {
        int widgetId = placedWidget(storedDevice("Living room fire", "A4:C1:38:00:00:11"));
        assertEquals("Living room fire", shown(widgetId, R.id.title));
    }

    @Test
    public void tapTurnsTheDeviceOnShowsTheOutcomeAndStops() {
        Hm10Device fire = radio.add(new Hm10Device("valsaRia-11", "A4:C1:38:00:00:11"));
        int deviceId = storedDevice("Living room fire", fire.getAddress());
        int widgetId = placedWidget(deviceId);

        Intent started = tap(widgetId);
        assertEquals("ON", started.getStringExtra("TASK NAME"));
        assertEquals(deviceId, started.getIntExtra("device_id", -1));
        AppWidgetBleService service = run(started);

        await(() -> fire.getReceived().contains("AT+PIO21") ? true : null);
        assertTrue(fire.getOutput('2'));
        String outcome = await(() -> shown(widgetId, R.id.widget_status).startsWith("[") ? shown(widgetId, R.id.widget_status) : null);
        assertTrue(outcome, outcome.contains("OK"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTapWithTheZoneGridLeftInTheBackgroundTurnsTheFireOn() {
        Hm10Device fire = radio.add(new Hm10Device("valsaRia-31", "A4:C1:38:00:00:31"));
        int widgetId = placedWidget(storedDevice("Den fire", fire.getAddress()));
        // The zone's grid, then Home: the grid stays stopped and must let the widget's broadcasts be.
        Robolectric.buildActivity(ZoneContentsActivity.class, new Intent(app, ZoneContentsActivity.class)
                .putExtra("Zone", home)).setup().pause().stop();
        shadowOf(app).clearStartedServices(); // the grid's binding of the Bluetooth service

        run(tap(widgetId));
        await(() -> fire.getReceived().contains("AT+PIO21") ? true : null);
        String outcome = await(() -> shown(widgetId, R.id.widget_status).startsWith("[") ? shown(widgetId, R.id.widget_status) : null);
        assertTrue(outcome, outcome.contains("OK"));
    }

    @Test
    public void aWidgetWhoseDeviceIsGoneShowsTheError() {
        int deviceId = storedDevice("Old fire", "A4:C1:38:00:00:12");
        int widgetId = placedWidget(deviceId);
        DeviceDB db = new DeviceDB(app);
        db.open();
        db.deleteDevice(db.getDevice(deviceId));
        db.close();

        AppWidgetBleService service = run(tap(widgetId));
        assertEquals("Error No device found with device id =" + deviceId, shown(widgetId, R.id.widget_status));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aWidgetWithNoDeviceStartsNothing() {
        int widgetId = shadowOf(manager).createWidget(valsaRiaWidget.class, R.layout.i_flame_widget);
        assertEquals(app.getString(R.string.widget_no_device), shown(widgetId, R.id.title));
        assertNull(tap(widgetId));
    }

    @Test
    public void aSecondWidgetDrivesItsOwnDevice() {
        Hm10Device first = radio.add(new Hm10Device("valsaRia-21", "A4:C1:38:00:00:21"));
        Hm10Device second = radio.add(new Hm10Device("valsaRia-22", "A4:C1:38:00:00:22"));
        int widget1 = placedWidget(storedDevice("Den fire", first.getAddress()));
        placedWidget(storedDevice("Patio fire", second.getAddress()));

        // The click intent drawn on the first widget, after the second was drawn.
        PendingIntent click = PendingIntent.getBroadcast(app, widget1,
                new Intent(app, valsaRiaWidget.class).setAction(ValsaRiaWidgetKt.MyOnClick), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(click);
        assertEquals(widget1, shadowOf(click).getSavedIntent().getIntExtra("Widget ID", -1));

        run(tap(widget1));
        await(() -> first.getReceived().contains("AT+PIO21") ? true : null);
        await(() -> shown(widget1, R.id.widget_status).startsWith("[") ? true : null); // the task has ended
        assertTrue(second.getReceived().isEmpty());
    }

    @Test
    public void pilotNotificationIsPosted() {
        new NotificationHandler().showNotification(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals("7 Day Pilot Notification",
                shadowOf(shadowOf(nm).getNotification(20190705)).getContentTitle().toString());
    }

    @Test
    public void testNewFeatureOpens() {
        TestNewFeature screen = Robolectric.buildActivity(TestNewFeature.class).setup().get();
        assertNotNull(screen.findViewById(android.R.id.content));
    }
}
