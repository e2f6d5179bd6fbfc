/*
 * Sends NetMessage tasks as HTTP POSTs through a shared Volley queue, one message at a time, and
 * reports each finished task to the listener. Queued tasks run head first: startMessageQueue
 * launches the first task unless one is in progress, and finishing a task removes it and starts
 * the next. sendMessageTask runs a task outside the queue. onCreate must supply the context before
 * any request is sent.
 */
package com.valsaRia.DeviceMessenger.httpmessenger;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.Network.MyVolley;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valsaRia.DeviceMessenger.DeviceMessageListener;
import com.valsaRia.DeviceMessenger.DeviceMessenger;
import com.valsaRia.DeviceMessenger.MessageTask;

import java.util.ArrayList;
import java.util.Map;

/**
 * HTTP Messenger for deal with net communication between application and device through NetMessage
 */
public class NetMessenger extends DeviceMessenger{
    private final String TAG = getClass().getSimpleName();
    Context mContext;
    /**
     * Request timeout in milliseconds for Volley; zero until setConnection_timeout is called.
     */
    private int connection_timeout;



    public NetMessenger(String deviceID, DeviceMessageListener listener) {
        super(deviceID, listener);
    }

    /**
     * Start processing the first task of the queue if nothing is being processed yet
     * @return false if the message queue is empty
     */
    @Override
    public boolean startMessageQueue(){
        if(getMessageTaskQueue().size()==0) {
            Log.e(TAG, "startMessageQueue: There is not task in the message queue. ");
            setProcessing(false);
            return false;
        }
        // The processing flag keeps a second call from starting another task while the head task
        // is still sending.
        if(!isProcessing()) {
            setProcessing(true);
            processMessageTask(getMessageTaskQueue().get(0));
        }
        return true;
    }

    /**
     * send message task directly and return its new id
     * @param messageTask the message task to send
     */
    @Override
    public int sendMessageTask(MessageTask messageTask) {
        // The task is not added to the queue, so its finish leaves the processing flag alone; a
        // task with no pending messages finishes inside this call, before the new id is set.
        processMessageTask(messageTask);
        messageTask.setTask_id(incrementTaskID());
        return messageTask.getTask_id();
    }



    /**
     * Process one message task
     * @param messageTask the message task to process
     */
    private void processMessageTask(final MessageTask messageTask) {
        // Each callback, success or error, completes the current message and calls back in for the
        // next pending one, so messages go out in list order and an error does not end the task;
        // once none remain the task finishes.
        if(messageTask.getSending_type()==MessageTask.SEND_TYPE_SERIAL) {
            if(messageTask.getNextMessage()==null){
                onMessageTaskFinish(messageTask);
            }else {
                final NetMessage message = (NetMessage) messageTask.getNextMessage();
                StringRequest request = new StringRequest(Request.Method.POST, message.getHostAddress(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                message.assignReply(response);
                                processMessageTask(messageTask);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        message.assignError(error.toString());
                        processMessageTask(messageTask);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        return message.getPostPara();
                    }
                };
                // Volley uses the timeout as the initial socket timeout, allows one retry, and
                // with a backoff multiplier of 1 keeps the same timeout on the retry.
                request.setRetryPolicy(new DefaultRetryPolicy(connection_timeout, 1, 1));
                MyVolley.getInstance(mContext).addToRequestQueue(request);
            }
        }
    }

    private void processMessageQueue(ArrayList<MessageTask> messageTaskQueue){



    }

    @Override
    public void onMessageTaskFinish(MessageTask messageTask){
        listener.onMessageTaskFinishHTTP(messageTask.getTask_id(), messageTask);
        // remove is true only for a queued task, so finishing a directly sent task keeps the flag;
        // the following startMessageQueue then launches the next queued task or, on an empty
        // queue, logs and clears the flag.
        if (getMessageTaskQueue().remove(messageTask)) setProcessing(false);
        startMessageQueue();
    }

    @Override
    public void onMessageReply() {

    }

    @Override
    public void onCreate(Activity activity) {
        mContext = activity;
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    /**
     * get connection timeout in ms
     * @return connection timeout in ms
     */
    public int getConnection_timeout() {
        return connection_timeout;
    }

    /**
     * Set connection timeout in ms
     * @param connection_timeout the connection_timeout to set
     */
    public void setConnection_timeout(int connection_timeout) {
        this.connection_timeout = connection_timeout;
    }
}
