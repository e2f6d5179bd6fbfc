package com.torvoto.GeoHelper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Reverse geocoding of a position to the country there, through the platform Geocoder. */
public class ReverseGeo {
    private static final String TAG = "ReverseGeo";
    /** Countries that show temperatures in Fahrenheit. */
    private static final List<String> FAHRENHEIT_COUNTRIES = Arrays.asList("US", "BS", "BZ", "KY", "LR", "PW", "FM", "MH");

    private final Context mContext;

    public ReverseGeo(Context context) {
        mContext = context;
    }

    /** The ISO country code at a position, or null when it cannot be found. */
    private String getCountryCode(double latitude, double longitude) {
        // With no geocoder backend on the device there is no lookup; null leads to Celsius.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            // Only the first address is asked for; this call blocks while the lookup runs.
            List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getCountryCode();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getCountryCode: " + e);
        }
        return null;
    }

    /** True when the country at the position uses Fahrenheit; Celsius when it is unknown. */
    public boolean isLocationUseFah(double latitude, double longitude) {
        String country = getCountryCode(latitude, longitude);
        // Uppercased with Locale.US so "us" matches "US" whatever the device locale.
        return country != null && FAHRENHEIT_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
