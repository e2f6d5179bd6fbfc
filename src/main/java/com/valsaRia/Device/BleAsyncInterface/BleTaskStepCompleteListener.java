package com.valsaRia.Device.BleAsyncInterface;

import java.util.ArrayList;

/**
 * Told by BleInstrDoer when one step of a task (a list of commands) has been sent. The replies
 * are the matching reply of each command in order, or null when a command was not answered.
 */
public interface BleTaskStepCompleteListener {

    String Task_InsideTempCheck = "Task_InsideTempCheck";

    /**
     * replies is in command order, one entry per command, null where no reply came.
     */
    void onBleTaskStepComplete(String task, int step, ArrayList<String> replies);
}
