package com.valsaRia.DeviceMessenger;

/**
 * Define the common message sent to a device, holding its reply or error once completed
 */
public interface DeviceMessage {
    /**
     * A message counts as completed once either a reply or an error has been assigned.
     */
    public boolean isCompleted();
    public void assignReply(String s);
    public void assignError(String error);
    public boolean hasReply();
    public boolean hasError();
    public String getReply();
    public String getError();
}
