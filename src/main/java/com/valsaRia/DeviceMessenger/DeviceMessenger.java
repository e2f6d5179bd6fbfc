package com.valsaRia.DeviceMessenger;

import android.app.Activity;

import java.util.ArrayList;

/**
 * This indicate the messenger that send message to different type of Wireless Connection
 * Inherited abstract class , subclass must provide implement of <code>sendMessageTask()</code> method
 */
public abstract class DeviceMessenger {
    String deviceID;
    ArrayList<MessageTask> messageTaskQueue;
    /**
     * Starts at -1 so the first id handed out is 0, and each later task gets the next integer.
     */
    int lastMessageTaskID = -1;
    public DeviceMessageListener listener;
    /**
     * Guards startMessageQueue so only one task from the queue is in flight at a time.
     */
    boolean isProcessing = false;

    public DeviceMessenger(String deviceID, DeviceMessageListener listener) {
        this.deviceID = deviceID;
        this.listener = listener;
        messageTaskQueue = new ArrayList<>();
    }


    /**
     * add the message task and return the message task id.
     * @param messageTask the message task
     * @return the message task id
     */
    public int addMessageTask(MessageTask messageTask){
        // The id is the running counter, not the task's position in the queue, so removals from
        // the queue do not shift it.
        messageTaskQueue.add(messageTask);
        incrementTaskID();
        return lastMessageTaskID;
    }

    /**
     * increase taskid by 1 and return the result
     * @return new taskid
     */
    public int incrementTaskID(){
        // Shared by addMessageTask and sendMessageTask, so both draw ids from the same sequence.
        lastMessageTaskID++;
        return lastMessageTaskID;
    }

    /**
     * get the message task queue
     * @return the message task queue
     */
    public ArrayList<MessageTask> getMessageTaskQueue(){
        // Returns the live list, so callers that modify it change what the messenger will process.
        return messageTaskQueue;
    }

    /**
     * is processing message
     * @return true if processing message
     */
    public boolean isProcessing() {
        return isProcessing;
    }

    /**
     * set is processing, if doing message processing, you have to set this otherwise some messages
     * won't be sent
     * @param processing true if the message queue is being processed
     */
    public void setProcessing(boolean processing) {
        // Must be cleared once a task finishes, otherwise startMessageQueue will not begin the
        // next task.
        isProcessing = processing;
    }

    /**
     * Start to work on the message task queue
     */
    public abstract boolean startMessageQueue();

    /**
     * Send the message task to the device
     * @param messageTask message task contain the request for sending message to the device through http or BLE
     * @return the message id
     */
    public abstract int sendMessageTask(MessageTask messageTask);

    /**
     * Tell the messanger a message reply has been received
     */
    public abstract void onMessageReply();

    /**
     * Tell the communication client(BLE) that the messageTask is finish
     * @param messageTask the finished message task
     */
    public abstract void onMessageTaskFinish(MessageTask messageTask);

    /**
     * Activity or service is created , get required context
     */
    public abstract void onCreate(Activity activity);

    /**
     * Activity or service is closed, release resource
     */
    public abstract void onStop();

    /**
     * View on pause
     */
    public abstract void onPause();

    /**
     * View resume
     */
    public abstract void onResume();
}
