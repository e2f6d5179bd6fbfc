package com.valsaRia.DeviceMessenger.amazonMessenger;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.Login.AppHelper;
import com.ServerURLs;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus;
import com.standin.IotBroker;
import com.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The MQTT messenger: connect to the IoT broker, hear the hub's topic, publish commands to it. */
@RunWith(RobolectricTestRunner.class)
public class MQTTMessengerTest {
    /**
     * These lists are filled by the messenger's callbacks and are fresh for each test, because
     * JUnit builds a new instance per test.
     */
    private final List<AWSIotMqttClientStatus> statuses = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServerURLs.base = StandInServer.start();
        AppHelper.setCognitoSub("0b1c-sub");
    }

    /**
     * The callbacks are set after init and before Connect. Connecting and Connected are asserted
     * right after this returns, so both statuses are recorded by the time Connect finishes.
     */
    private MQTTMessenger connected() {
        MQTTMessenger messenger = new MQTTMessenger("HUB-G123456", null);
        messenger.init(app);
        messenger.setAWSIotMqttClientStatusCallback((status, t) -> statuses.add(status));
        messenger.setAWSIotMqttNewMessageCallback((topic, data) -> heard.add(topic + " " + new String(data, StandardCharsets.UTF_8)));
        messenger.Connect();
        return messenger;
    }

    @Test
    public void subscribesToTheHubsTopicAndPublishesCommandsThroughTheBroker() {
        MQTTMessenger messenger = connected();
        assertEquals(List.of(AWSIotMqttClientStatus.Connecting, AWSIotMqttClientStatus.Connected), statuses);

        IotBroker broker = IotBroker.at(ServerURLs.authority("iot-endpoint.example"));
        List<String> hub = new ArrayList<>();
        // A second broker client stands for the hub and hears every hub's cmd topic through the
        // single-level + wildcard.
        broker.subscribe("hub", "hubs/+/cmd", (topic, payload) -> hub.add(new String(payload, StandardCharsets.UTF_8)));

        messenger.setSubscription("hubs/HUB-G123456/state");
        messenger.startSubscribe();
        messenger.publishMessage(new MQTTMessage("hubs/HUB-G123456/cmd", "{\"state\":\"ON\"}"));
        broker.publish("hubs/HUB-G123456/state", "ON".getBytes(StandardCharsets.UTF_8));
        // A state message for another hub checks that the messenger hears only the topic it
        // subscribed to.
        broker.publish("hubs/HUB-OTHER/state", "OFF".getBytes(StandardCharsets.UTF_8));

        assertEquals(List.of("{\"state\":\"ON\"}"), hub);
        assertEquals(List.of("hubs/HUB-G123456/state ON"), heard);

        // After onStop a further state message is not heard, so heard stays at one entry.
        messenger.onStop();
        broker.publish("hubs/HUB-G123456/state", "OFF".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, heard.size());
    }

    @Test
    public void withNoBrokerTheConnectionIsLostAndPublishingOnlyLogs() {
        // With the server stopped there is no broker, so the status goes from Connecting to
        // ConnectionLost. The publish that follows must return without throwing.
        StandInServer.stop();
        try {
            MQTTMessenger messenger = connected();
            assertEquals(List.of(AWSIotMqttClientStatus.Connecting, AWSIotMqttClientStatus.ConnectionLost), statuses);
            messenger.publishMessage(new MQTTMessage("hubs/HUB-G123456/cmd", "ON"));
        } finally {
            // The server is restarted in finally so later tests find it running even when an
            // assertion above fails.
            try {
                StandInServer.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
