// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttManager of the AWS IoT SDK for
// Android: the real one is an MQTT client of the AWS IoT broker, a service that is not here. This
// one is a client of the in-memory broker com.standin.IotBroker opened at the same endpoint name
// (the local stand-in server opens one at its host:port); with no broker there the connection is
// lost, as with an unreachable endpoint.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.standin.IotBroker;

import java.nio.charset.StandardCharsets;

/**
 * Unlike the real manager, this one never reconnects on its own; a lost broker stays lost until
 * connect is called again.
 */
public class AWSIotMqttManager {
    private final String clientId;
    private final String endpoint;
    private IotBroker broker;

    public AWSIotMqttManager(String clientId, String endpoint) {
        if (clientId == null) throw new IllegalArgumentException("Client id cannot be null");
        if (endpoint == null) throw new IllegalArgumentException("Endpoint cannot be null");
        this.clientId = clientId;
        this.endpoint = endpoint;
    }

    /**
     * Status is reported on the caller's thread before connect returns; the real manager connects
     * in the background.
     */
    public void connect(CognitoCachingCredentialsProvider credentialsProvider,
                        AWSIotMqttClientStatusCallback statusCallback) {
        if (credentialsProvider == null) throw new IllegalArgumentException("Credentials provider cannot be null");
        report(statusCallback, AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connecting, null);
        IotBroker b = IotBroker.at(endpoint);
        if (b == null) {
            report(statusCallback, AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost,
                    new java.net.ConnectException("No broker answers at " + endpoint));
            return;
        }
        if (clientId.isEmpty()) {
            report(statusCallback, AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost,
                    new IllegalArgumentException("The broker refuses an empty client id"));
            return;
        }
        broker = b;
        report(statusCallback, AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.Connected, null);
    }

    /**
     * qos is ignored here; the real client passes it on to the broker.
     */
    public void subscribeToTopic(String topic, AWSIotMqttQos qos, AWSIotMqttNewMessageCallback callback) {
        connectedBroker().subscribe(clientId, topic, callback::onMessageArrived);
    }

    public void publishString(String str, String topic, AWSIotMqttQos qos) {
        connectedBroker().publish(topic, str.getBytes(StandardCharsets.UTF_8));
    }

    public boolean disconnect() {
        if (broker != null) {
            broker.dropClient(clientId);
            broker = null;
        }
        return true;
    }

    private IotBroker connectedBroker() {
        if (broker == null || !broker.isOpen()) {
            throw new IllegalStateException("Client is disconnected or not yet connected.");
        }
        return broker;
    }

    private static void report(AWSIotMqttClientStatusCallback cb,
                               AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status, Throwable t) {
        if (cb != null) cb.onStatusChanged(status, t);
    }
}
