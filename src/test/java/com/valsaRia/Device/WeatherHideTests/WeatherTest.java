package com.valsaRia.Device.WeatherHideTests;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ServerURLs;
import com.standin.StandInServer;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.ZoneDB;
import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** A zone's weather is fetched from the weather host (the stand-in) and kept in its Weather row. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Weather zoneWeather(int zoneId) {
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        Weather weather = null;
        // Keeps the last Weather found among the zone's devices, and returns null when the zone
        // has none.
        for (Device device : deviceDB.getAllDevicesByZone(zoneId)) {
            if (device instanceof Weather) {
                weather = (Weather) device;
            }
        }
        deviceDB.close();
        return weather;
    }

    /** Creates the zone with its Weather device as ZoneCreationActivity does, then fetches its weather. */
    private String fetch(int zoneId, String location) throws InterruptedException {
        ZoneDB zoneDB = new ZoneDB(context);
        zoneDB.open();
        Zone zone = zoneDB.createZone(zoneId, "Home", location, 0, 0);
        zoneDB.close();
        DeviceDB deviceDB = new DeviceDB(context);
        deviceDB.open();
        // The same zoneId serves as both the device ID and its zone. The "20" stored here is what
        // an unavailable fetch leaves in place, read back later as "20°".
        deviceDB.createDevice(context, zoneId, zoneId, "Weather", location, "Weather", "", "20", "Unknown", "unknown", 0,
                "Unavailable", "dealer", "Channel 1", 0, "Channel 2", 0, "Channel 3", 0, "Channel 4", 0, "Channel 5", 0, false);
        deviceDB.close();

        final Weather weather = zoneWeather(zoneId);
        final AtomicReference<String> done = new AtomicReference<>();
        // Each callback writes which path ran into done, so the polling loop below can stop as
        // soon as either one fires.
        weather.updateWeather(context, zone, response -> {
            weather.saveWeather(context, response.toString());
            done.set("saved");
        }, error -> {
            weather.saveUnavailableInfo(context);
            done.set("unavailable");
        });
        // Runs queued main-looper work up to 500 times with 10 ms sleeps, about five seconds in
        // all. If neither callback fires, fetch returns null and the test's equality check fails.
        for (int i = 0; i < 500 && done.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.get();
    }

    @Test
    public void theZonesWeatherIsFetchedAndKeptAndAnUnknownPlaceIsMarkedUnavailable() throws Exception {
        ServerURLs.base = StandInServer.start();

        assertEquals("saved", fetch(1, "Toronto"));
        Weather toronto = zoneWeather(1);
        assertEquals("4°", toronto.getWeatherDegree());
        assertEquals("39°", toronto.getWeatherFahrenheit());
        assertEquals("light rain", toronto.getDescription());
        assertEquals(R.drawable.weather_rain_red, toronto.getWeatherImageId("red"));

        // An unknown place takes the error path, so the row's description becomes
        // Weather.UNAVAILABLE and its degree keeps the created value.
        assertEquals("unavailable", fetch(2, "Atlantis"));
        Weather unknown = zoneWeather(2);
        assertEquals(Weather.UNAVAILABLE, unknown.getDescription());
        assertEquals("20°", unknown.getWeatherDegree());
    }
}
