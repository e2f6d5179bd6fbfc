package com.valsaRia.DeviceMessenger.amazonMessenger;

/**
 * Interface used for generate topic and get topic list
 */
public interface MQTTTopicProvider {
    /**
     * Generate subscription topic from a specified device index
     * @param device_id the device id
     * @return subscription topic
     */
    public String getTopic(String device_id);

    /**
     * Get all recorded topic of devices which app need to subscribe to
     * @return topic list
     */
    public String[] getSubscriptionList();
}
