// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Google Play services is not on
// these machines): the map of a MapFragment. It keeps its camera (target and zoom) and its
// my-location layer; the layer's button (tag "GoogleMapMyLocationButton" in the fragment's view)
// reports a click to the listener and, unless the listener consumes it, centres the camera on the
// phone's last known position, as the real map does. Nothing is drawn.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class GoogleMap {

    public interface OnMyLocationButtonClickListener {
        /** @return true if the listener consumed the click (the camera then stays where it is) */
        boolean onMyLocationButtonClick();
    }

    private final Context context;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private View myLocationButton;

    GoogleMap(Context context) {
        this.context = context;
    }

    void setMyLocationButton(View button) {
        myLocationButton = button;
        button.setOnClickListener(v -> clickMyLocationButton());
        button.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
    }

    public void moveCamera(CameraUpdate update) {
        // Zoom is not clamped here, while the real map keeps it within its minimum and maximum
        // levels.
        cameraPosition = update.applyTo(cameraPosition);
    }

    /** The stand-in has no animation: the camera is at the end position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Needs a location permission, as the real map does. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        if (myLocationButton != null) {
            myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    private void clickMyLocationButton() {
        if (!myLocationEnabled) {
            return;
        }
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location here = LocationServices.lastKnownLocation(context);
        if (here != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(here.getLatitude(), here.getLongitude())));
        }
    }
}
