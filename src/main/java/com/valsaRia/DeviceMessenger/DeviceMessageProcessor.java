package com.valsaRia.DeviceMessenger;

import com.valsaRia.Device.Device;

import java.util.ArrayList;

/**
 * The actual processing of the service side message reply.
 */
public abstract class DeviceMessageProcessor {
    /**
     * the associated device that created the messager
     */
    Device relatedDevice;

    /**
     * create the <code>DeviceMessageProcessor</code> by the device which created the messager
     * @param relatedDevice the device which created this <code>DeviceMessageProcessor</code>
     */
    public DeviceMessageProcessor(Device relatedDevice){
        // Kept so subclasses can reach the device that owns this processor while handling replies.
        this.relatedDevice = relatedDevice;
    }

    /**
     * Process the message reply from Device
     * @param replyMessage the message from the device
     * @param taskQueue the <code>MessageTask</code> queue
     * @return the processing result code
     */
    public abstract int processReply(DeviceMessage replyMessage, ArrayList<MessageTask> taskQueue);
}
