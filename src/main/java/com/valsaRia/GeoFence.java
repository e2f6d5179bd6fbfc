/*
 * Holds one geofence. The name, the open and close settings, the distances in miles and the
 * location are fixed in the constructor. The id, the device id and the coordinates can be set
 * afterwards. The class is Serializable, so a whole geofence can be passed between screens as an
 * Intent extra, as GeoFenceActivity does under "GeoFence".
 */
package com.valsaRia;

import java.io.Serializable;

/**
 * A geofence of a device as stored in the geofences table: whether the device opens and/or closes
 * when the phone enters or leaves ("Upon Entry"/"Upon Exit") a circle of the given miles around a
 * place.
 */
public class GeoFence implements Serializable {

    /**
     * This stays 0 until setGeoFenceID is called, because the constructor does not take an id.
     */
    private int geoFenceID;
    private int deviceID;
    private final String name;
    private final int isGeofenceOpen;
    private final String geofenceOpenUponEntry;
    private final int geofenceOpenMile;
    private final int isGeofenceClose;
    private final String geofenceCloseUponEntry;
    private final int geofenceCloseMile;
    private final String location;
    /**
     * Latitude and longitude are not constructor arguments and stay 0.0 until their setters run.
     * Since 0.0, 0.0 is a real point, callers cannot tell an unset position from a set one by its
     * value.
     */
    private double latitude;
    private double longitude;

    /**
     * The constructor sets every field except the geofence id, latitude and longitude.
     */
    public GeoFence(int deviceID, String name, int isGeofenceOpen, String geofenceOpenUponEntry, int geofenceOpenMile,
                    int isGeofenceClose, String geofenceCloseUponEntry, int geofenceCloseMile, String location) {
        this.deviceID = deviceID;
        this.name = name;
        this.isGeofenceOpen = isGeofenceOpen;
        this.geofenceOpenUponEntry = geofenceOpenUponEntry;
        this.geofenceOpenMile = geofenceOpenMile;
        this.isGeofenceClose = isGeofenceClose;
        this.geofenceCloseUponEntry = geofenceCloseUponEntry;
        this.geofenceCloseMile = geofenceCloseMile;
        this.location = location;
    }

    public int getGeoFenceID() {
        return geoFenceID;
    }

    public void setGeoFenceID(int geoFenceID) {
        this.geoFenceID = geoFenceID;
    }

    public void setDeviceID(int deviceID) {
        this.deviceID = deviceID;
    }

    public String getName() {
        return name;
    }

    public int getIsGeofenceOpen() {
        return isGeofenceOpen;
    }

    public String getGeofenceOpenUponEntry() {
        return geofenceOpenUponEntry;
    }

    public int getGeofenceOpenMile() {
        return geofenceOpenMile;
    }

    public int getIsGeofenceClose() {
        return isGeofenceClose;
    }

    public String getGeofenceCloseUponEntry() {
        return geofenceCloseUponEntry;
    }

    public int getGeofenceCloseMile() {
        return geofenceCloseMile;
    }

    public String getLocation() {
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
