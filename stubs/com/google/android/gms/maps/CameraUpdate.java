// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Google Play services is not
// on these machines): a camera move made by CameraUpdateFactory, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition from);
    }

    private final Move move;
    private final String description;

    CameraUpdate(Move move, String description) {
        this.move = move;
        this.description = description;
    }

    CameraPosition applyTo(CameraPosition from) {
        return move.apply(from);
    }

    @Override
    public String toString() {
        return "CameraUpdate{" + description + "}";
    }
}
