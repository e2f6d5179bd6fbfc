/*
 * Drives the app's BLE command path against a BleRadio holding one Hm10Device. connect installs
 * the radio, builds Host through its full lifecycle and asks it to connect the toggle's address.
 * It then pumps the main looper until Host has a bleInstrDoer, which the tests call directly.
 * Replies and results arrive through main-looper callbacks, so every wait goes through pumpUntil,
 * and the one blocking call runs on a worker thread while the test thread pumps.
 */
package com.torvoto.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.standin.ble.BleRadio;
import com.standin.ble.Hm10Device;
import com.valsaRia.BaseBleServiceActivity;
import com.valsaRia.Device.BleAsyncInterface.BleTaskStepCompleteListener;
import com.valsaRia.Device.Device;
import com.valsaRia.Device.Toggle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/** BleInstrDoer, made by the app's BLE base screen, talking to a stand-in HM-10 toggle. */
@RunWith(RobolectricTestRunner.class)
public class BleInstrDoerTest {

    /**
     * Shared by the module and the Device, so the connect request finds this module.
     */
    private static final String ADDRESS = "A4:C1:38:00:00:01";

    /** The app's base screen; it records the task results it is told. */
    public static class Host extends BaseBleServiceActivity {
        /**
         * Filled by task callbacks on the main looper; tests read it only after pumpUntil has run
         * those callbacks.
         */
        final List<String> results = new ArrayList<>();

        @Override
        public void onActionCommandsTaskComplete(boolean ok, String task) {
            // Produces entries such as Task_ZoneCont_Click:false, the form noReplyMakesTheTaskFail
            // compares against.
            results.add(task + ":" + ok);
        }
    }

    private BleRadio radio;
    private Hm10Device module;
    private Host host;
    private Device toggle;

    @Before
    public void connect() throws Exception {
        radio = BleRadio.install(RuntimeEnvironment.getApplication());
        module = radio.add(new Hm10Device("HZN-0001", ADDRESS));
        host = Robolectric.buildActivity(Host.class).setup().get();
        toggle = new Device("HZN", "HZN-0001", "Toggle", "Toggle");
        toggle.setDeviceAddress(ADDRESS);
        host.bleServiceConnectDevice(toggle);
        // The connection completes asynchronously; the test waits until Host exposes a doer, then
        // checks that Host reports itself connected.
        pumpUntil(() -> host.bleInstrDoer != null);
        assertTrue(host.getmIsConnected());
    }

    @After
    public void stop() {
        // Runs even when a test fails, so each test shuts down the radio it installed.
        radio.shutdown();
    }

    @Test
    public void commandListReachesTheDeviceAndItsRepliesReachTheStepListener() throws Exception {
        // The module answers AT+BATT? with this reading, zero-padded to three digits: 87 comes
        // back as OK+Get:087.
        module.setBattery(87);
        final List<Object> step = new ArrayList<>();
        // The listener receives a task name, a step number and the replies; all three go into one
        // list so a single comparison checks them.
        BleTaskStepCompleteListener recorder = (task, n, replies) -> step.addAll(Arrays.asList(task, n, replies));
        ArrayList<BleCommand> commands = new ArrayList<>(Arrays.asList(
                new BleCommand(BleInstructions.HZN.POWER_BUTTON_UP, 20),
                new BleCommand(BleInstructions.HZN.PIOB_QUERY, 20),
                new BleCommand("AT+BATT?", 20)));

        // Starts at step 0; the listener is expected to report step 1.
        host.bleInstrDoer.bleCommandListApplyStep(commands, recorder, "Task_Test", 0);
        pumpUntil(() -> !step.isEmpty());

        // Three commands give three replies, in the order the commands were sent.
        assertEquals(Arrays.asList("Task_Test", 1,
                Arrays.asList("OK+PIOB:1", "OK+PIOB:1", "OK+Get:087")), step);
        // Checks the module itself and not only its replies: output B is set after the list has
        // run.
        assertTrue(module.getOutput('B'));
    }

    @Test
    public void aWrongReplyEndsInNoBleResponseException() throws Exception {
        // A plain HZN module has no Weather Smart controller: it answers "ERROR" to AT+DATA?.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Run on a worker because the reply is delivered through the main looper, which only the
        // test thread pumps.
        Future<String> sent = worker.submit(() -> host.bleInstrDoer.instructionSendWaitCheck(
                "AT+DATA?", BleInstructions.getReplPatrnFromCommd("AT+DATA?", "Task_InsideTempCheck")));
        // Pumps until the worker's call has returned or thrown.
        pumpUntil(sent::isDone);

        try {
            sent.get();
            // Reaching this line means a reply was accepted; the message shows the recorded
            // replies.
            throw new AssertionError("a reply was accepted: " + host.getBleResponse());
        } catch (java.util.concurrent.ExecutionException e) {
            // ExecutionException wraps what the call threw; its cause must be
            // NoBleResponseException.
            assertTrue(e.getCause() instanceof NoBleResponseException);
        }
        // The ERROR reply was still recorded, so the exception came from the reply failing the
        // pattern check, not from silence.
        assertEquals(Arrays.asList("ERROR"), host.getBleResponse());
        worker.shutdown();
    }

    @Test
    public void noReplyMakesTheTaskFail() throws Exception {
        // Powering off drops the link; waiting for the disconnect means the click below has no
        // device to answer it.
        module.powerOff();
        pumpUntil(() -> !host.getmIsConnected());

        // The Toggle's click task sends through Host's existing doer and reports back to Host.
        new Toggle(toggle).onGridClickAsynctask(host, host.bleInstrDoer, host);
        pumpUntil(() -> !host.results.isEmpty());

        // Exactly one result, a failure, under the click task's name.
        assertEquals(Arrays.asList("Task_ZoneCont_Click:false"), host.results);
    }

    /**
     * Idles the main looper every 5 ms until done holds or five seconds pass; on timeout it
     * returns without failing and leaves the test's asserts to catch it.
     */
    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle runs any callbacks posted by the step that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
