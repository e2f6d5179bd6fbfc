package com.torvoto.ViewHelper;

/** Reads a time written "hh:mm" (as the wizard's time page stores it) into hour and minute. */
public class SimpleHHMMFormat {
    private final int hour;
    private final int minute;

    public SimpleHHMMFormat(String hhmm) {
        // Input with no ':' or with a non-numeric part throws. The hour and minute are not
        // range-checked.
        String[] parts = hhmm.trim().split(":");
        hour = Integer.parseInt(parts[0].trim());
        minute = Integer.parseInt(parts[1].trim());
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
