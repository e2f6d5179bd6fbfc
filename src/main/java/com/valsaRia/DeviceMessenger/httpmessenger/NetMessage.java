/*
 * A message posted to one host address with string form parameters; it counts as completed once a
 * reply or an error is assigned, which lets MessageTask.getNextMessage skip it.
 */
package com.valsaRia.DeviceMessenger.httpmessenger;

import com.valsaRia.DeviceMessenger.DeviceMessage;

import java.util.HashMap;

public class NetMessage implements DeviceMessage{
    private String hostAddress;
    private HashMap<String,String> post_para;
    private String reply;
    private String error;


    /**
     * Constructor
     * @param hostAddress the address the message is posted to
     */
    public NetMessage(String hostAddress){
        this.hostAddress = hostAddress;
        post_para = new HashMap<>();
    }

    /**
     * Stores the int as its decimal text, 5 becoming "5"; a repeated name overwrites the earlier
     * value, and returning this allows chained calls.
     */
    public NetMessage addNewPostPara(String paraName, int value){
        post_para.put(paraName, ""+value);
        return this;
    }

    public NetMessage addNewPostPara(String paraName, String value){
        post_para.put(paraName, value);
        return this;
    }

    /**
     * Returns the live map, which NetMessenger hands to Volley as the POST body.
     */
    public HashMap<String,String> getPostPara(){
        return post_para;
    }

    public String getHostAddress(){
        return hostAddress;
    }

    @Override
    public boolean isCompleted() {
        // Assigning null leaves the message pending.
        return reply!=null||error!=null;
    }

    @Override
    public void assignReply(String s) {
        reply = s;
    }

    @Override
    public void assignError(String s) {
        error = s;
    }

    @Override
    public boolean hasReply() {
        return reply != null;
    }

    @Override
    public boolean hasError() {
        return error != null;
    }

    @Override
    public String getReply() {
        return reply;
    }

    @Override
    public String getError() {
        return error;
    }
}
