// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback of the AWS IoT SDK
// for Android: receives the messages published to a subscribed topic.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttNewMessageCallback {
    void onMessageArrived(String topic, byte[] data);
}
