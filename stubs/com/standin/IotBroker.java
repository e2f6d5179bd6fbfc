// Stand-in for the AWS IoT MQTT broker (the server at the code's iot-endpoint): an in-memory
// broker, one per endpoint name, that delivers each published message to the subscribers whose
// topic filter matches (MQTT '+' and '#' wildcards). The app reaches it through the
// AWSIotMqttManager stand-in; the machines it commands (the hubs) subscribe here directly.
package com.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IotBroker {

    /** A subscriber's message handler. */
    public interface Receiver {
        void onMessage(String topic, byte[] payload);
    }

    private static final class Subscription {
        final String clientId;
        final String filter;
        final Receiver receiver;

        Subscription(String clientId, String filter, Receiver receiver) {
            this.clientId = clientId;
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static final Map<String, IotBroker> brokers = new HashMap<>();

    private final String endpoint;
    private final List<Subscription> subscriptions = new ArrayList<>();
    private boolean open = true;

    private IotBroker(String endpoint) {
        this.endpoint = endpoint;
    }

    /** Opens (or returns) the broker that answers at this endpoint name. */
    public static synchronized IotBroker open(String endpoint) {
        IotBroker b = brokers.get(endpoint);
        if (b == null) {
            b = new IotBroker(endpoint);
            brokers.put(endpoint, b);
        }
        return b;
    }

    /** The broker at this endpoint, or null when none answers there. */
    public static synchronized IotBroker at(String endpoint) {
        return brokers.get(endpoint);
    }

    /** Shuts the broker down; its clients lose the connection. */
    public void close() {
        synchronized (IotBroker.class) {
            brokers.remove(endpoint);
        }
        synchronized (this) {
            open = false;
            subscriptions.clear();
        }
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * A second subscription with the same client and filter is added beside the first, so each
     * message arrives twice; an MQTT broker replaces the old subscription instead.
     */
    public synchronized void subscribe(String clientId, String topicFilter, Receiver receiver) {
        subscriptions.add(new Subscription(clientId, topicFilter, receiver));
    }

    public synchronized void dropClient(String clientId) {
        subscriptions.removeIf(s -> s.clientId.equals(clientId));
    }

    /** Delivers the message to every matching subscriber; returns how many received it. */
    public int publish(String topic, byte[] payload) {
        List<Subscription> targets = new ArrayList<>();
        synchronized (this) {
            for (Subscription s : subscriptions) {
                if (matches(s.filter, topic)) targets.add(s);
            }
        }
        for (Subscription s : targets) {
            s.receiver.onMessage(topic, payload.clone());
        }
        return targets.size();
    }

    static boolean matches(String filter, String topic) {
        String[] f = filter.split("/", -1);
        String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) return true;
            if (i >= t.length) return false;
            if (!f[i].equals("+") && !f[i].equals(t[i])) return false;
        }
        return f.length == t.length;
    }
}
