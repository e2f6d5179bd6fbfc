package com.torvoto.commands;

/** One command for the device and the time in milliseconds to wait after it has been answered. */
public class BleCommand {

    private final String command;
    private final long delay;

    public BleCommand(String command, long delay) {
        this.command = command;
        this.delay = delay;
    }

    public String getCommand() {
        return command;
    }

    public long getDelay() {
        return delay;
    }

    @Override
    public String toString() {
        // Text for logs, e.g. "AT+PIOB0 (200 ms)".
        return command + " (" + delay + " ms)";
    }
}
