package com.valsaRia.DeviceMessenger.amazonMessenger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.Login.AppHelper;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.regions.Regions;
import com.valsaRia.DeviceMessenger.DeviceMessageListener;
import com.valsaRia.DeviceMessenger.DeviceMessenger;
import com.valsaRia.DeviceMessenger.MessageTask;

/**
 * Used for creating a MQTT Client for communicating to the Amazon server and handle the subscription of single topic, sending message to the topic
 * This should only subscribe to a topic owned by this device
 */
public class MQTTMessenger extends DeviceMessenger{
    static final String LOG_TAG = MQTTMessenger.class.getCanonicalName();

    private final String CUSTOMER_SPECIFIC_ENDPOINT = com.ServerURLs.authority("iot-endpoint.example");
    private final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    private final Regions cognitoRegion = Regions.US_EAST_1;

    private AWSIotMqttNewMessageCallback awsIotMqttNewMessageCallback;
    private AWSIotMqttClientStatusCallback awsIotMqttClientStatusCallback;
    private CognitoCachingCredentialsProvider cognitoCachingCredentialsProvider;
    private AWSIotMqttManager mqttManager;
    private String mqtt_topic;

    /**
     * Constructor
     * @param deviceID the device id
     * @param listener the listener for message task results
     */
    public MQTTMessenger(String deviceID, DeviceMessageListener listener) {
        super(deviceID, listener);
    }

    /**
     * Init mqtt manager and cognitoCachingCredentialsProvider
     */
    public void init(Context context){
        // Credentials are built from the pool id and region before connecting; init must run
        // before Connect, startSubscribe or publishMessage, which use mqttManager.
        cognitoCachingCredentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                COGNITO_POOL_ID,
                cognitoRegion);
        // The client id for the MQTT connection is the current user's Cognito sub.
        mqttManager = new AWSIotMqttManager(AppHelper.getCognitoSub(),
                CUSTOMER_SPECIFIC_ENDPOINT);
    }

    /**
     * Set the awsIotMqttNewMessageCallback which is callback function after received message
     * @param awsIotMqttNewMessageCallback new message callback function
     */
    public void setAWSIotMqttNewMessageCallback(AWSIotMqttNewMessageCallback awsIotMqttNewMessageCallback){
        this.awsIotMqttNewMessageCallback = awsIotMqttNewMessageCallback;
    }

    /**
     * Set the client status callback
     * @param awsIotMqttClientStatusCallback client status callback function
     */
    public void setAWSIotMqttClientStatusCallback(AWSIotMqttClientStatusCallback awsIotMqttClientStatusCallback){
        this.awsIotMqttClientStatusCallback = awsIotMqttClientStatusCallback;
    }

    /**
     * Setup the Thing MQTT topic for subscribing
     * @param topic the topic to subscribe to
     */
    public void setSubscription(String topic){
        this.mqtt_topic = topic;
    }

    /**
     * Connect to Amazon AWS server
     */
    public void Connect(){
        try {
            // Connection progress is reported through the status callback, so it should be set
            // before this call.
            mqttManager.connect(cognitoCachingCredentialsProvider, awsIotMqttClientStatusCallback);
        }catch (Exception e){
            // Exceptions are rethrown unchanged to the caller.
            throw e;
        }
    }

    /**
     * start subscribe to an topic
     */

    public void startSubscribe(){
        try{
            // Subscribes at QoS 0 with the message callback and topic set earlier; both should be
            // assigned first.
            mqttManager.subscribeToTopic(mqtt_topic, AWSIotMqttQos.QOS0, awsIotMqttNewMessageCallback);
        }catch (Exception e){
            throw e;
        }
    }

    /**
     * Publish a MQTT Message
     * @param message Compulsory fields: QoS field: could be QOS0 QOS1 QOS2
     */
    public void publishMessage(MQTTMessage message){
        // QoS field: could be QOS0 QOS1 QOS2
        // Payload field: Payload content
        // Topic field: topic String
        try {
            // Publish failures are logged rather than thrown, so callers receive no error.
            mqttManager.publishString(message.payload, message.topic, message.QoS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Publish error.", e);
        }
    }

    @Override
    public void onStop(){
        try {
            System.out.println("SSS Stopping MQTT Messager");
            // Requires init to have run; disconnect exceptions propagate to the caller.
            mqttManager.disconnect();
        }catch (Exception e){
            throw e;
        }
    }

    @Override
    public boolean startMessageQueue() {
        // The MQTT messenger does not run a task queue; these task methods are no-ops.
        return false;
    }

    @Override
    public int sendMessageTask(MessageTask messageTask) {
        return 0;
    }

    @Override
    public void onMessageReply() {

    }

    @Override
    public void onMessageTaskFinish(MessageTask messageTask) {

    }

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
