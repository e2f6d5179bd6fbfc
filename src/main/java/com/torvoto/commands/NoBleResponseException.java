package com.torvoto.commands;

/** A command sent to the device got no reply that matches its reply pattern in time. */
public class NoBleResponseException extends Exception {
    public NoBleResponseException(String message) {
        super(message);
    }
}
