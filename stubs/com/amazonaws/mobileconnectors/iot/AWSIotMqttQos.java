// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttQos of the AWS IoT SDK for Android:
// the MQTT quality-of-service levels the code names.
package com.amazonaws.mobileconnectors.iot;

public enum AWSIotMqttQos {
    QOS0,
    QOS1
}
