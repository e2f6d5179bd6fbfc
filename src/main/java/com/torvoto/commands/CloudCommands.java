package com.torvoto.commands;

import android.net.Uri;

/**
 * Names used on the device cloud.
 */
public class CloudCommands {

    /**
     * The device cloud keeps each device's files in a folder named after its make; this gives that
     * folder's name as it stands in a URL path (characters outside a path segment percent-encoded).
     */
    public static String convertDeviceMake(String deviceMake) {
        // "A & B " becomes "A%20%26%20B". Trimming first keeps edge spaces out of the folder name.
        return Uri.encode(deviceMake.trim());
    }
}
