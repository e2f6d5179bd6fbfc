package com.valsaRia.DeviceMessenger.httpmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.standin.LanThermostat;
import com.valsaRia.DeviceMessenger.DeviceMessage;
import com.valsaRia.DeviceMessenger.DeviceMessageListener;
import com.valsaRia.DeviceMessenger.MessageTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The HTTP messenger posting a task's messages, one after another, to the LAN thermostat. */
@RunWith(RobolectricTestRunner.class)
public class NetMessengerTest {
    private final List<MessageTask> finished = new ArrayList<>();
    /**
     * Only the HTTP finish callback records anything. The establish and BLE callbacks are left
     * empty.
     */
    private final DeviceMessageListener listener = new DeviceMessageListener() {
        @Override public void onEstablishFinish(int result_code) { }
        @Override public void onMessageTaskFinishBLE(int task_id, MessageTask messageTask) { }
        @Override public void onMessageTaskFinishHTTP(int task_id, MessageTask messageTask) { finished.add(messageTask); }
    };
    private LanThermostat thermostat;
    private NetMessenger messenger;
    private String url;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        thermostat = LanThermostat.start(activity, "IGTST-000123");
        url = "http://" + thermostat.hostAddress();
        messenger = new NetMessenger("IGTST-000123", listener);
        messenger.onCreate(activity);
        messenger.setConnection_timeout(2000);
    }

    @After
    public void tearDown() {
        thermostat.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds. It returns quietly even when
     * fewer than n tasks finished, so a later finished.get fails with IndexOutOfBoundsException.
     */
    private void awaitFinished(int n) throws InterruptedException {
        for (int i = 0; i < 500 && finished.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Copies into a mutable ArrayList, because List.of returns an immutable list and the task
     * takes an ArrayList.
     */
    private static ArrayList<DeviceMessage> messages(NetMessage... m) {
        return new ArrayList<>(List.of(m));
    }

    @Test
    public void writesThenReadsBackInOrderAndTheNextQueuedTaskFollows() throws Exception {
        // Both messages of this task go to address 1, and only the first carries val 2. The second
        // task's single message goes to address 353.
        messenger.addMessageTask(new MessageTask("IGTST-000123", "set mode", messages(
                new NetMessage(url).addNewPostPara("cmd", 6).addNewPostPara("addr", 1).addNewPostPara("val", 2),
                new NetMessage(url).addNewPostPara("cmd", 3).addNewPostPara("addr", 1))));
        messenger.addMessageTask(new MessageTask("IGTST-000123", "bad register", messages(
                new NetMessage(url).addNewPostPara("cmd", 6).addNewPostPara("addr", 353).addNewPostPara("val", 1))));
        // Both tasks run from one start, and they finish in the order they were queued, so "set
        // mode" is at index 0.
        assertTrue(messenger.startMessageQueue());
        awaitFinished(2);

        assertEquals("set mode", finished.get(0).getTask_index());
        List<DeviceMessage> replies = finished.get(0).getDeviceMessgeList();
        // Both replies report val "2", so the message without val reads back what the first
        // message set.
        assertEquals("{\"status\":0,\"val\":\"2\"}", replies.get(0).getReply());
        assertEquals("{\"status\":0,\"val\":\"2\"}", replies.get(1).getReply());
        // Address 353 comes back with status -3 and an empty val, and the queue still moves on to
        // finish this task.
        assertEquals("{\"status\":-3,\"val\":\"\"}", finished.get(1).getDeviceMessgeList().get(0).getReply());
        assertFalse(messenger.isProcessing());
    }

    @Test
    public void anUnreachableThermostatMarksEachMessageWithAnError() throws Exception {
        // The thermostat is stopped before sending, so each post fails to connect.
        thermostat.stop();
        MessageTask task = new MessageTask("IGTST-000123", "read", messages(
                new NetMessage(url).addNewPostPara("cmd", 3).addNewPostPara("addr", 1),
                new NetMessage(url).addNewPostPara("cmd", 3).addNewPostPara("addr", 2)));
        messenger.sendMessageTask(task);
        awaitFinished(1);

        // Every message in the task, not only the first, has an error and no reply.
        for (DeviceMessage m : finished.get(0).getDeviceMessgeList()) {
            assertTrue(m.hasError());
            assertFalse(m.hasReply());
        }
    }
}
