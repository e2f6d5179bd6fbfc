// Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (Google Play services is not
// on these machines): a framework Fragment (<fragment android:name=...> in a layout) whose view is
// a plain surface with the my-location button, and whose GoogleMap (see there) is handed to
// getMapAsync callbacks on the main thread once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(0xFFAADAFF);
        Button myLocation = new Button(inflater.getContext());
        myLocation.setText("My location");
        myLocation.setTag("GoogleMapMyLocationButton");
        surface.addView(myLocation, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        map = new GoogleMap(inflater.getContext());
        map.setMyLocationButton(myLocation);
        for (OnMapReadyCallback c : pending) {
            post(c);
        }
        pending.clear();
        return surface;
    }

    /** The callback runs on the main thread, never inside this call, as with the real map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here, while the real getMapAsync throws IllegalStateException when
        // called off the main thread.
        if (map == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }
}
