// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (Play
// services is not on these machines). The fused location provider is played by the phone's own
// LocationManager: getLastLocation gives the newest last-known fix of its providers (GPS, network,
// passive), which a test or the start sets (Robolectric: shadowOf(locationManager)
// .simulateLocation(...)). Without location permission FusedLocationApi.getLastLocation throws
// SecurityException, as the real client does; lastKnownLocation then gives no fix (null).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = client -> {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (!permitted(client.getContext())) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        return lastKnownLocation(client.getContext());
    };

    private LocationServices() {
    }

    /** The newest last-known fix of the phone's location providers, or null. */
    public static Location lastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !permitted(context)) {
            return null;
        }
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l;
            try {
                l = lm.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                l = null;
            }
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    private static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
