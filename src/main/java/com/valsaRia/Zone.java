package com.valsaRia;

import java.io.Serializable;

/**
 * A zone (a home or place) as stored in the zones table: its id, name, address and map position.
 * Passed between screens as the "Zone" extra.
 */
public class Zone implements Serializable {

    /**
     * All fields are final and set once. Serializable lets the zone travel as the "Zone" intent
     * extra.
     */
    private final int zoneID;
    private final String name;
    private final String location;
    private final double latitude;
    private final double longitude;

    public Zone(int zoneID, String name, String location, double latitude, double longitude) {
        this.zoneID = zoneID;
        this.name = name;
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getZoneID() {
        return zoneID;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
