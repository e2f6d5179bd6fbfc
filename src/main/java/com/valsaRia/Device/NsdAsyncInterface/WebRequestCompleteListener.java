/*
 * One callback reporting a finished web task's device name, addresses and channel count.
 */
package com.valsaRia.Device.NsdAsyncInterface;

public interface WebRequestCompleteListener{
    void onWebTaskCompleted(String device_name,String[] macAddr,int channelCount);
}
