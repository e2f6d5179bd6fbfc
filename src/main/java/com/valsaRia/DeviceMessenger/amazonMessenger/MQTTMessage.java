/*
 * Holds one MQTT publish request: topic, payload string, delivery QoS and retain flag, printable
 * as JSON.
 */
package com.valsaRia.DeviceMessenger.amazonMessenger;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.google.gson.Gson;

/**
 * Define a MQTTMessage that contains of topic, payload, and other information
 */
public class MQTTMessage {
    String topic;
    String payload;
    /**
     * QOS1 unless the five-argument constructor supplies another level.
     */
    AWSIotMqttQos QoS = AWSIotMqttQos.QOS1;
    boolean retainFlag = false;


    public MQTTMessage(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public MQTTMessage(String topic, String payload, String otherName, String name2, AWSIotMqttQos QoS) {
        this.topic = topic;
        this.payload = payload;
        this.QoS = QoS;
    }

    @Override
    public String toString() {
        // Gson serializes every field, so the text shows topic, payload, QoS and retain flag.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
