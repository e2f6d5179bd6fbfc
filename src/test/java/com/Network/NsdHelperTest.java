/*
 * Runs NsdHelper against a LanThermostat that is started on the Robolectric application before
 * each test and stopped after it. The tests check which discovered service the helper resolves.
 * Each test follows the same order: build the helper with a device name and the callback, call
 * initializeNsd, call discoverServices, let the thermostat answer queries, then idle the main
 * looper so posted callbacks run. The callback appends event names to a list that the assertions
 * compare, in order.
 */
package com.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.standin.LanThermostat;
import com.valsaRia.Device.NsdAsyncInterface.NsdAsyncInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Finding the LAN thermostat by service discovery, then talking to the host it resolved to. */
@RunWith(RobolectricTestRunner.class)
public class NsdHelperTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts with an empty
     * list that the callback fills in call order.
     */
    private final List<String> events = new ArrayList<>();
    private final NsdAsyncInterface callback = new NsdAsyncInterface() {
        @Override public void onNsdServiceResolved() { events.add("resolved"); }
        // No assertion depends on task completion, so this callback records nothing.
        @Override public void onNsdServiceTaskCompleted(String n, String[] v, int c) { }
        @Override public void onNsdServicesDiscoveryStopped() { events.add("stopped"); }
    };
    private Application app;
    private LanThermostat thermostat;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The first test asks for this name, and the second test asks for a different one.
        thermostat = LanThermostat.start(app, "IGTST-000123");
    }

    @After
    public void tearDown() {
        thermostat.stop();
    }

    @Test
    public void resolvesTheNamedThermostatAndItsHostAnswersTheRegisterProtocol() {
        NsdHelper helper = new NsdHelper(app, "IGTST-000123", callback);
        helper.initializeNsd();
        helper.discoverServices();
        thermostat.answerQueries();
        // Callbacks posted to the main looper only run when it is idled; before this, events would
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("resolved"), events);
        String host = helper.getChosenServiceInfo().getHost().getHostAddress();
        assertEquals(thermostat.hostAddress(), host);

        HashMap<String, String> read = new HashMap<>();
        read.put("cmd", "3");
        read.put("addr", "14");
        // Sends cmd 3 for addr 14 to the resolved host and expects this exact JSON reply, which
        // shows the resolved address reaches the thermostat.
        assertEquals("{\"status\":0,\"val\":\"42\"}", new HttpURLi().performPostCall("http://" + host, read));

        helper.stopDiscovery();
        // The stop callback is also posted, so the looper is idled again before "stopped" can
        // appear after "resolved".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("resolved", "stopped"), events);
    }

    @Test
    public void anotherDevicesServiceIsNotResolved() {
        NsdHelper helper = new NsdHelper(app, "IGTST-999999", callback);
        helper.initializeNsd();
        helper.discoverServices();
        thermostat.answerQueries();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(events.isEmpty());
        // With no matching name nothing is resolved, so no chosen service info is kept.
        assertNull(helper.getChosenServiceInfo());
    }
}
