package com.torvoto.commands;

/** A command that has no known reply, so it cannot be sent and checked. */
public class BleCommandNotLegalException extends Exception {
    /**
     * This is a checked exception, so every caller sending commands must handle it.
     */
    public BleCommandNotLegalException(String message) {
        super(message);
    }
}
