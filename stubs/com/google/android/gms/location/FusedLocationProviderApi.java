// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (Play services is not on these machines): the phone's last known position.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** The newest fix any of the phone's location providers has, or null if there is none. */
    Location getLastLocation(GoogleApiClient client);
}
