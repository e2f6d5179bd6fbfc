/*
 * Callbacks through which a messenger reports a connection outcome, coded as below, and each
 * finished message task with its id.
 */
package com.valsaRia.DeviceMessenger;

/**
 * Handle message messaging level task result
 */
public interface DeviceMessageListener {
    public static final int ESTABLISH_CONNECTED = 0;
    public static final int ESTABLISH_FAILED = 1;
    public void onEstablishFinish(int result_code);
    public void onMessageTaskFinishBLE(int task_id, MessageTask messageTask);
    public void onMessageTaskFinishHTTP(int task_id, MessageTask messageTask);
}
