/*
 * Provides the form for creating or editing a zone: a name, a location text and map coordinates
 * saved to the local database. `onCreate` opens the zone database, loads any zone passed in the
 * intent and asks for the map asynchronously. When the map arrives, `onMapReady` wires the address
 * field, checks location permission and connects the location client. `onConnected` then centres
 * the map on the device's last location or on the stored zone. A typed address goes through
 * forward geocoding to `changeMap`, which stores the new coordinates and reverse-geocodes them to
 * refill the location and address fields. The shared `latitude` and `longitude` fields are what
 * the save button writes. Saving closes both databases and replaces this screen with the zones
 * list.
 */
package com.valsaRia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.torvoto.db.DeviceDB;
import com.torvoto.db.RecordDB;
import com.torvoto.db.ZoneDB;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class ZoneCreationActivity extends Activity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "ZoneCreationActivity";
    /**
     * A new zone keeps these coordinates, and saves them, unless a last-location fix, the
     * my-location button or an address lookup overwrites `latitude` and `longitude`.
     */
    private static final double PACIFIC_OCEAN_LATITUDE = -8.783195, PACIFIC_OCEAN_LONGITUDE = -124.508523;

    Context context = this;


    /**
     * These defaults are saved when the matching field is left empty. The save listener overwrites
     * them only with non-empty text.
     */
    String name = "Home";
    String location = "default";
    double latitude = PACIFIC_OCEAN_LATITUDE, longitude = PACIFIC_OCEAN_LONGITUDE;  //Default value: in the middle of Pacific Ocean.
    /**
     * Set by `setContent`. It decides create versus update on save, and whether `onConnected`
     * moves to the device's location or to the stored zone.
     */
    boolean isNew = true;

    ZoneDB zoneDB;
    RecordDB recordDB;
    /**
     * Holds the zone being edited, taken from the intent, or null for a new zone. The update
     * branch of save depends on it being non-null whenever `isNew` is false.
     */
    Zone zone;

    EditText mZoneName;
    EditText mZoneLocation;
    EditText mFullAddress;
    TextView headerTitle;

    Button saveButton;

    GoogleMap googleMap;
    MapFragment mapFragment;
    GoogleApiClient mGoogleApiClient;
    Location mLastLocation;
    /**
     * An arbitrary request code. `onRequestPermissionsResult` compares against it to recognise
     * this activity's own permission request.
     */
    private static final int MY_REQUEST_PERMISSION_CODE = 233;
    /**
     * Lets the anonymous dialog listener pass the activity to `requestPermissions`, since `this`
     * inside the listener means the listener itself.
     */
    Activity thisActivity = this;

    ImageButton addNewZone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_creation);

        // `zoneDB` stays open for the whole screen and is closed only by the save listener.
        // `recordDB` is opened only when a new zone is saved.
        zoneDB = new ZoneDB(context);
        recordDB = new RecordDB(context);
        zoneDB.open();

        mZoneName = (EditText) findViewById(R.id.zoneNameValue);
        mZoneLocation = (EditText) findViewById(R.id.zoneLocationValue);
        mFullAddress = findViewById(R.id.fullAddressValue);
        saveButton = (Button) findViewById(R.id.saveButton);
        headerTitle = (TextView) findViewById(R.id.headerTitle);

        saveButton.setOnClickListener(saveButtonListener);


        //Setting Fonts of components
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        mZoneName.setTypeface(font);
        mZoneLocation.setTypeface(font);
        mFullAddress.setTypeface(font);
        saveButton.setTypeface(font);
        headerTitle.setTypeface(font);

        // Runs after the fields are found, because it writes into them. It also runs before the
        // map exists, so an edited zone's stored coordinates are already in place.
        setContent();

        // create GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // `googleMap` stays null until `onMapReady` runs. Nothing before that point may use the
        // map.
        mapFragment.getMapAsync(this); //call back onMapReady()
    }


    @Override
    protected void onStart() {
        // onConnected needs googleMap and location permission: until onMapReady has both (the
        // my-location layer on), it connects the client itself.
        if (googleMap != null && googleMap.isMyLocationEnabled()) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // `onStart` reconnects the client only once the my-location layer is enabled. Before that,
        // `onMapReady` connects it.
        mGoogleApiClient.disconnect();
        super.onStop();
    }



    /**
     * Fills the header and fields from the "Zone" extra. An edit starts from the zone's stored
     * coordinates, so saving without moving the map keeps them.
     */
    private void setContent() {
        Intent intent = getIntent();
        // This local variable refers to the same view as the `headerTitle` field.
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        // If the "Zone" extra is missing, the cast yields null and the form treats it as a new
        // zone.
        zone = (Zone) intent.getSerializableExtra("Zone");

        if(zone == null){
            isNew = true;
            headerTitle.setText("New Zone");
        }else{
            isNew = false;

            headerTitle.setText("Edit Zone");
            System.out.println("Zone: " +zone.getName());
            mZoneName.setText(zone.getName());
            mZoneLocation.setText(zone.getLocation());
            latitude = zone.getLatitude();
            longitude = zone.getLongitude();
        }
    }


    /**
     * Called with the coordinates found for a typed address. It records them for saving, moves the
     * camera, zooms to level 15, and reverse-geocodes the point. The reverse lookup replaces the
     * typed address with the geocoder's first address line.
     */
    public void changeMap(double lat, double lon) {

        latitude = lat;
        longitude = lon;

        LatLng target = new LatLng(lat, lon);

        Log.e(TAG, "changeMap LatLng: "+target.toString() );
        Log.d(TAG, "changeMap CameraUpdateFactory "+ CameraUpdateFactory.newLatLng(target).toString() );

        if (googleMap==null){
            Log.d(TAG, "changeMap : googleMap is null. Why?" );
        }

        googleMap.moveCamera(CameraUpdateFactory.newLatLng(target));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

        new GetAddressTask(context).execute(target);

    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The address listeners are attached only here, because their lookup ends in `changeMap`,
        // which needs a map.
        mFullAddress.setOnFocusChangeListener(fullAddressFocusChanged);
        mFullAddress.setOnEditorActionListener(fullAddressEditorListener);
        Log.e(TAG, "onMapReady: it is called and set to true" );

        this.googleMap = googleMap;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "onMapReady: get granted" );
            this.googleMap.setMyLocationEnabled(true);
            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    // `getLastLocation` can return null when the client is not connected yet or
                    // the device has no recent fix. That case shows the toast instead.
                    Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                    if (currentLocation!=null) {
                        latitude = currentLocation.getLatitude();
                        longitude = currentLocation.getLongitude();
                        new GetAddressTask(context).execute(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()));
                    } else
                        Toast.makeText(context, "iGloo app can not access recent last location.\nPlease check the location service.",Toast.LENGTH_SHORT).show();

                    // Returning false keeps the map's default behaviour of moving the camera to
                    // the user's location. This listener only updates the stored coordinates and
                    // the address fields.
                    return false;
                }
            });

            // Connecting leads to `onConnected`, which needs both the map and the permission
            // checked just above.
            mGoogleApiClient.connect();
        } else {
            Log.e(TAG, "onMapReady: need to get permission" );
            // The user's answer arrives in `onRequestPermissionsResult`. Until then the client is
            // not connected.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_REQUEST_PERMISSION_CODE);
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (requestCode == MY_REQUEST_PERMISSION_CODE) {
            // Only a single granted fine-location permission counts. On a grant, `onMapReady` runs
            // again with the stored map, and its permission check now passes.
            if (permissions.length == 1 && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //allow to access GPS
                onMapReady(googleMap);
            } else {  //refuse to allow.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Location Request denied");
                builder.setMessage("Without Location permission, we can not locate you. You could put your desired location into FullAddress. And the zone would be assigned that location. ");

                // "Request Again" asks for the permission again and also leaves this form through
                // `onBackPressed`, which opens the zones list.
                builder.setNegativeButton("Request Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(thisActivity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_REQUEST_PERMISSION_CODE);
                        onBackPressed();
                    }
                });

                // "OK" keeps the form open. Coordinates can then come only from the full-address
                // lookup.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //If it is ok, just do nothing.
                        Log.d(TAG, "onClick: If it is ok, just do nothing.");
                    }
                });

                builder.show();

            }
        }
    }


    /**
     * Forward geocoding: `doInBackground` runs off the main thread and turns the typed address
     * into at most one coordinate pair. An I/O failure, an invalid argument or no match returns
     * null, and `onPostExecute` then leaves the map and coordinates unchanged.
     */
    private class GetLatLongTask extends AsyncTask<String, Void, LatLng> {
        Context mContext;

        public GetLatLongTask(Context context){
            super();
            mContext = context;
        }

        @Override
        protected LatLng doInBackground(String... address) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            String addressName = address[0];

            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocationName(addressName, 1);
            } catch (IOException e1) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocationName()");
                e1.printStackTrace();
                return null;
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorString = "Illegal arguments " + addressName + " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return null;
            }
            // If the geocoder returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address1 = addresses.get(0);

                // Records the geocoder's first match in the activity field `savedAddress`.
                savedAddress = address1;

                return new LatLng(address1.getLatitude(),address1.getLongitude());
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            if(latLng != null){
                changeMap(latLng.latitude,latLng.longitude);
            }
        }
    }


    /**
     * Reverse geocoding of one point. `onPostExecute` runs on the main thread and shows the
     * locality in the location field and the first address line in the full-address field.
     */
    private class GetAddressTask extends AsyncTask<LatLng, Void, Address> {
        Context mContext;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Address doInBackground(LatLng ... latlang) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Get the current location from the input parameter list
            LatLng newlatlong = latlang [0];
            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(newlatlong.latitude,
                        newlatlong.longitude, 1);
            } catch (IOException e1) {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                e1.printStackTrace();
                return null;
            } catch (IllegalArgumentException e2) {
                // Error message to post in the log
                String errorString = "Illegal arguments "
                        + Double.toString(newlatlong.latitude) + " , "
                        + Double.toString(newlatlong.longitude)
                        + " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return null;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);

                savedAddress = address;

                return address;
            }
            else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            // When the result is null, both fields show the same "Can not locate your address"
            // text.
            String locationText = "Can not locate your address";
            String fullAddressText = "Can not locate your address";

            if(address == null){
                locationText = "Can not locate your address";
                fullAddressText = locationText;
            }else{
                // `getLocality` can be null. `setText` then leaves the field empty, and saving
                // keeps the previous `location` value.
                locationText = address.getLocality();
                fullAddressText = address.getAddressLine(0);
            }

            mZoneLocation.setText(locationText);
            mFullAddress.setText(fullAddressText);

        }
    }

    /**
     * On the keyboard's Done action, hides the keyboard and geocodes the typed address. Returning
     * true marks the action as handled, so the keyboard performs no default action of its own.
     */
    TextView.OnEditorActionListener fullAddressEditorListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mFullAddress.getWindowToken(), 0);

                        String addr = mFullAddress.getText().toString();

                        new GetLatLongTask(context).execute(addr);

                        handled = true;
                    }
                    return handled;
                }
            };


    /**
     * Leaving the address field also starts a lookup. An address applies whether the user presses
     * Done or just moves to another field.
     */
    View.OnFocusChangeListener fullAddressFocusChanged =
            new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {

                        String addr = mFullAddress.getText().toString();

                        new GetLatLongTask(context).execute(addr);

                    }
                }
            };

    Address savedAddress;

    /**
     * A new zone moves the camera, at zoom 14, to the device's last known location, then
     * reverse-geocodes it into the fields. An edited zone only moves the camera to its stored
     * coordinates; the fields keep what `setContent` loaded.
     */
    @Override
    public void onConnected(Bundle connectionHint) {

        if(isNew) { // A new Zone, then load current place.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null){
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude)).zoom(14).build();
                googleMap.animateCamera(CameraUpdateFactory  //go there gradually.
                        .newCameraPosition(cameraPosition));

                new GetAddressTask(context).execute(new LatLng(latitude,longitude));
            } else{
                Log.e(TAG, "onConnected: location is null." );
                Toast.makeText(this, "No Last Location available, Please check your location service.",Toast.LENGTH_SHORT).show();
            }

        }else { // an old zone. set up address as the current place.

            Log.e(TAG, "onConnected: Not a new zone, located to zone location." );
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(zone.getLatitude(), zone.getLongitude())).zoom(14).build();
            googleMap.animateCamera(CameraUpdateFactory  //go there gradually.
                    .newCameraPosition(cameraPosition));

        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Toast.makeText(context, "Google service connection is suspended.",Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(context, "Google service connection failed.",Toast.LENGTH_LONG).show();
    }

    View.OnClickListener saveButtonListener =
            new View.OnClickListener() {
                public void onClick(View view) {
                // Save data from the EditTexts to the Database

                    if(!mZoneName.getText().toString().equals("")){
                        name = mZoneName.getText().toString();
                    }

                    if(!mZoneLocation.getText().toString().equals("")){
                        location = mZoneLocation.getText().toString();
                    }

                    if (isNew) {
                        recordDB.open();
                        int zoneID = 0;

                        // The new ID is the recorded zone count plus one: with a stored count of 3
                        // the zone gets ID 4. `updateZone(4)` then records 4, so the next zone
                        // gets 5. This happens only when `createZone` returns a zone.
                        zoneID= recordDB.getZoneNumber()+1;
                        Zone zone = zoneDB.createZone(zoneID, name, location, latitude, longitude);

                        if (zone != null) {
                            recordDB.updateZone(zoneID);
                            //Zone Created, will need device with it.

                            int deviceID = 0;
                            // Each new zone gets a "Weather" device, using the same counter scheme
                            // for device IDs. The recorded device count advances only when `rowId`
                            // is above -1.
                            deviceID = recordDB.getDeviceNumber()+1;
                            DeviceDB deviceDB = new DeviceDB(context);
                            deviceDB.open();
                            long rowId = deviceDB.createDevice(getApplicationContext(), deviceID, zone.getZoneID(), "Weather", location,
                                    "Weather", "", "20", "Unknown", "unknown", 0,
                                    "Unavailable", "dealer", "Channel 1",0, "Channel 2",0,
                                    "Channel 3",0,"Channel 4",0, "Channel 5",0,false);

                             if(rowId > -1){
                                 System.out.println("Weather id : " + deviceID);
                                 recordDB.updateDevice(deviceID);
                             }
                            deviceDB.close();
                        }
                    } else {
                        // Overwrites the edited zone's row, keyed by its ID, with the current text
                        // and coordinates.
                        zoneDB.updateZone(zone.getZoneID(), name, location, latitude,longitude);
                    }
                    // Both databases are closed before leaving, including `recordDB` on the update
                    // path where it was never opened.
                    zoneDB.close();
                    recordDB.close();
                    Intent intent = new Intent(context, ZonesActivity.class);
                    context.startActivity(intent);
                    // The databases are closed now, so this form must not be returned to and
                    // saved again.
                    finish();
                }
            };

    /**
     * Back first finishes this form through `super.onBackPressed()`, then starts a fresh zones
     * list. A zone is never saved by going back.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Intent myIntent = new Intent(ZoneCreationActivity.this, ZonesActivity.class);
        startActivity(myIntent);
    }
}
