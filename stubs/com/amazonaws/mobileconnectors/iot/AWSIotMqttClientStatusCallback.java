// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback of the AWS IoT
// SDK for Android: told how the connection to the broker goes.
package com.amazonaws.mobileconnectors.iot;

public interface AWSIotMqttClientStatusCallback {

    enum AWSIotMqttClientStatus {
        Connecting,
        Connected,
        ConnectionLost,
        Reconnecting
    }

    void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable);
}
