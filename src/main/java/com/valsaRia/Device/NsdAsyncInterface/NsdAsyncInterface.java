/*
 * Callbacks for a resolved service, a finished task reporting device name, addresses and channel
 * count, and stopped discovery.
 */
package com.valsaRia.Device.NsdAsyncInterface;

public interface NsdAsyncInterface {
    void onNsdServiceResolved();
    void onNsdServiceTaskCompleted(String device_name,String[] macAddr,int channelCount);
    void onNsdServicesDiscoveryStopped();
}
