package com.valsaRia.DeviceMessenger;

import java.util.ArrayList;

/**
 * Contain the collection of messages for processing. Each process the batch of message send to single device and
 * dealing with the batch of reply one by one
 */
public class MessageTask {
    public static final int SEND_TYPE_PARALLEL = 0;
    public static final int SEND_TYPE_SERIAL = 1;
    public static final int RESPONSE_ON_ERROR_KEEP_WORKING = 0;
    public static final int RESPONSE_ON_ERROR_STOP = 1;

    private String task_index;
    private ArrayList<DeviceMessage> messages;
    private String device_ID;
    /**
     * Serial sending is the default; NetMessenger only sends tasks of this type.
     */
    private int sending_type = SEND_TYPE_SERIAL;
    /**
     * By default an error on one message does not stop the rest of the batch.
     */
    private int message_error_rep_type = RESPONSE_ON_ERROR_KEEP_WORKING;
    private int task_id;

    /**
     * Create a new Messagetask,
     * @param device_ID the device id which the messagetask is sent to
     * @param task_index the usage of the messagetask
     * @param messages the batch of messages contained in this messagetask
     */
    public MessageTask(String device_ID, String task_index, ArrayList<DeviceMessage> messages) {
        this.device_ID = device_ID;
        this.task_index = task_index;
        // The list is stored as given, so later changes by the caller are seen here too.
        this.messages = messages;
    }

    /**
     * Get the messages that are needed to be sent to the device
     * @return messages
     */
    public ArrayList<DeviceMessage> getDeviceMessgeList(){
        return messages;
    }

    /**
     * Get the next not completed message in the messagetask
     * @return the first message that is not completed yet,
     * or null if all messages are completed
     */
    public DeviceMessage getNextMessage(){
        // Scans in list order, so messages are completed front to back; an empty list returns null
        // at once.
        for(DeviceMessage m:messages){
            if(!m.isCompleted()){
                return m;
            }
        }
        return null;
    }

    public int getTask_id() {
        return task_id;
    }

    /**
     * Set by the messenger when the task is sent directly; tasks only queued keep 0 unless set by
     * the caller.
     */
    public void setTask_id(int task_id) {
        this.task_id = task_id;
    }

    public int getSending_type() {
        return sending_type;
    }

    public void setSending_type(int sending_type) {
        this.sending_type = sending_type;
    }

    public int getMessage_error_rep_type() {
        return message_error_rep_type;
    }

    public void setMessage_error_rep_type(int message_error_rep_type) {
        this.message_error_rep_type = message_error_rep_type;
    }

    public String getTask_index() {
        return task_index;
    }
}
