/*
 * Lets the user place a geofence for one device on a map, fill in its open and close options, then
 * store it as a new record or as an update. The map arrives asynchronously. onMapReady stores it,
 * wires the address field and, with location permission, connects the API client; onConnected then
 * centers the camera on the last known position or on the fence being edited. A typed address goes
 * through GetLatLongTask to changeMap and then GetAddressTask, which keep latitude, longitude and
 * the location name in the activity's fields. The save listener reads the form into those same
 * fields and writes them through GeoFenceDB and RecordDB.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.valsaRia.Device.Device;
import com.torvoto.db.GeoFenceDB;
import com.torvoto.db.RecordDB;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reads two intent extras: "selected_dev", a Device that must be present, and "GeoFence", which is
 * optional and switches the screen to edit mode when present.
 */
public class GeofenceCreationActivity extends Activity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Tags the location permission request so onRequestPermissionsResult can recognise its answer,
     * including the repeat request from the denial dialog.
     */
    private static final int MY_REQUEST_PERMISSION_CODE = 233;
    private static final String TAG = "GeofenceCreationActiv";
    GoogleMap googleMap;
    MapFragment mapFragment;
    TextView headerTitle;
    Address savedAddress;
    CheckBox mGeofenceOpen, mGeofenceClose;
    RadioGroup mGeofenceOpenUponEntry, mGeofenceCloseUponEntry;
    RadioButton mGeofenceOpenUponEntryRadioBtn;
    RadioButton mGeofenceCloseUponEntryRadioBtn;
    EditText mGeofenceChannel, mGeofenceOpenMile, mGeofenceCloseMile;
    /**
     * The name saved when the channel field is left empty on a first save.
     */
    String name = "default";
    /**
     * Flag stored as 0 or 1; the save listener sets it to 1 when the matching checkbox is ticked.
     */
    int isGeofenceOpen = 0;
    /**
     * Holds the text of the selected radio button; it stays null if no button was ever selected.
     */
    String GeofenceOpenUponEntry = null;
    int geofenceOpenMile = 0;
    int isGeofenceClose = 0;
    String GeofenceCloseUponEntry = null;
    int geofenceCloseMile = 0;
    /**
     * Place name stored with the fence. It is taken from the stored fence in edit mode and
     * replaced by the locality each time GetAddressTask finds one.
     */
    String location = "default";
    /**
     * Current target position, which is the position saved. It is overwritten by the stored fence,
     * changeMap, onConnected and the my-location button. If none of these runs, a new fence is
     * saved at the constant defaults below.
     */
    double latitude = PACIFIC_OCEAN_LATITUDE;
    double longitude = PACIFIC_OCEAN_LONGITUDE;
    private static final double PACIFIC_OCEAN_LATITUDE = -8.783195;
    private static final double PACIFIC_OCEAN_LONGITUDE = -124.508523;
    Button saveButton;
    /**
     * Set by setContent from whether a "GeoFence" extra was passed; it picks create or update on
     * save and the camera target in onConnected.
     */
    boolean isNew = true;
    Activity thisActivity = this;

    Context context = this;
    RecordDB recordDB;
    GeoFenceDB geofenceDB;
    /**
     * The fence being edited, or null for a new one; its id is the key for the update.
     */
    GeoFence geoFence;
    /**
     * Its id goes into a new record, and it is handed back to the list screen after saving.
     */
    public Device selected_dev;
    ImageButton addNewGeofence;
    boolean isDeviceMultiChannel = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geofence_creation);
        Intent intent = getIntent();
        // The extra must be present, because its name is read a few lines below.
        selected_dev = (Device) intent.getSerializableExtra("selected_dev");

        RelativeLayout channelLayout = (RelativeLayout) findViewById(R.id.geofenceRelatative);
        geofenceDB = new GeoFenceDB(context);
        recordDB = new RecordDB(context);
        // geofenceDB stays open for the screen's lifetime and is closed by the save listener.
        // recordDB is only opened on the create path.
        geofenceDB.open();
        // Only device names starting with "BND-M" show the channel layout; other devices keep the
        // visibility set in the layout file.
        if (selected_dev.getName().startsWith("BND-M")) {
            channelLayout.setVisibility(View.VISIBLE);
        }

        mGeofenceChannel = (EditText) findViewById(R.id.geofenceDeviceChannel);
        mGeofenceOpen = (CheckBox) findViewById(R.id.openCheckBox);
        mGeofenceOpenUponEntry = (RadioGroup) findViewById(R.id.openUponRadio);
        mGeofenceOpenMile = (EditText) findViewById(R.id.openMile);
        mGeofenceClose = (CheckBox) findViewById(R.id.closeCheckBox);
        mGeofenceCloseUponEntry = (RadioGroup) findViewById(R.id.closeUponRadio);
        mGeofenceCloseMile = (EditText) findViewById(R.id.closeMile);
        saveButton = (Button) findViewById(R.id.saveBtn);
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        saveButton.setOnClickListener(saveButtonListener);

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        mGeofenceChannel.setTypeface(tf);
        saveButton.setTypeface(tf);
        headerTitle.setTypeface(tf);

        // Runs after every view has been looked up, because it writes the stored fence into those
        // views.
        setContent();

        // Only built here; connect() is called from onMapReady or onStart, so onConnected cannot
        // run before the map exists.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady fills googleMap asynchronously. Until then, changeMap would dereference a null
        // map; the client is not connected before it (onStart), so onConnected finds it set.
        mapFragment.getMapAsync(this);

    }

    /**
     * Turns one LatLng into an address off the UI thread and, on the UI thread, copies its
     * locality into location.
     */
    private class GetAddressTask extends AsyncTask<LatLng, Void, Address> {
        Context mContext;

        public GetAddressTask(Context context) {
            super();
            mContext = context;
        }


        @Override
        protected Address doInBackground(LatLng... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Get the current location from the input parameter list
            LatLng loc = params[0];
            // Create a list to contain the result address
            List<Address> addresses = null;
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(loc.latitude,
                        loc.longitude, 1);
            } catch (IOException e1) {

                // Both failure paths return null, so onPostExecute leaves location as it was.
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                e1.printStackTrace();
                return null;

            } catch (IllegalArgumentException e2) {

                // Error message to post in the log
                String errorString = "Illegal arguments " +
                        Double.toString(loc.latitude) +
                        " , " +
                        Double.toString(loc.longitude) +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return null;

            }

            // At most one result was asked for; an empty list also yields null and leaves location
            // unchanged.
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                // Also kept in the activity field savedAddress, next to the returned value.
                savedAddress = address;
                return address;
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(Address address) {
            // The locality becomes the saved location name; the first address line is not shown.
            if (address != null) {
                String locationstring = address.getLocality();
                String fulladdress = address.getAddressLine(0);
                if (locationstring != null) location = locationstring;
            }
        }
    }

    /**
     * Forward-geocodes the typed address. A hit calls changeMap, which moves the camera and starts
     * GetAddressTask, so one entry updates latitude, longitude and then location in that order.
     */
    private class GetLatLongTask extends AsyncTask<String, Void, LatLng> {
        Context mContext;

        public GetLatLongTask(Context context) {
            super();
            mContext = context;
        }


        @Override
        protected LatLng doInBackground(String... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            String strLocation = params[0];
            List<Address> addresses = null;
            try {
                // Only the first match is used. For example, an ambiguous name picks whichever
                // result the geocoder lists first.
                addresses = geocoder.getFromLocationName(strLocation, 1);
            } catch (IOException e1) {

                Log.e("LocationSampleActivity", "IO Exception in getFromLocationName()");
                e1.printStackTrace();
                return null;

            } catch (IllegalArgumentException e2) {

                // Error message to post in the log
                String errorString = "Illegal arguments " +
                        strLocation +
                        " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return null;

            }

            // No match means null, and the map and the stored position stay where they were.
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                Address address = addresses.get(0);
                savedAddress = address;
                return new LatLng(address.getLatitude(), address.getLongitude());
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            if (latLng != null) {
                changeMap(latLng.latitude, latLng.longitude);
            }
        }
    }

    @Override
    protected void onStart() {
        // Connecting on start and disconnecting on stop ties location callbacks to the visible
        // lifetime. onConnected needs googleMap and location permission: until onMapReady has
        // both (the my-location layer on), it connects the client itself.
        if (googleMap != null && googleMap.isMyLocationEnabled()) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pairs with the connect in onStart and onMapReady; a later onStart reconnects only if the
        // my-location layer is on.
        mGoogleApiClient.disconnect();
        super.onStop();
    }


    /**
     * Chooses between new and edit mode from the "GeoFence" extra and, for an edit, fills every
     * form control from the stored fence.
     */
    private void setContent() {
        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.headerTitle);
        geoFence = (GeoFence) intent.getSerializableExtra("GeoFence");

        if (geoFence == null) {
            isNew = true;
            title.setText("New GeoFence");

        } else {
            isNew = false;
            // Copying the stored position means a save without moving the map keeps the fence
            // where it was.
            latitude = geoFence.getLatitude();
            longitude = geoFence.getLongitude();
            location = geoFence.getLocation();
            title.setText("Edit GeoFence");
            System.out.println("GeoFence: " + geoFence.getName());
            // The channel field doubles as the fence name; the save listener reads it back into
            // name.
            mGeofenceChannel.setText(geoFence.getName());

            // Only the value 1 ticks the box; any other stored value leaves it unticked.
            if (geoFence.getIsGeofenceOpen() == 1) {
                mGeofenceOpen.setChecked(true);
            } else {
                mGeofenceOpen.setChecked(false);
            }

            // Values other than "Upon Entry"/"Upon Exit" (or none) leave the group's default
            // selection.
            if ("Upon Entry".equals(geoFence.getGeofenceOpenUponEntry())) {
                mGeofenceOpenUponEntryRadioBtn = (RadioButton) findViewById(R.id.uponEntryRadio);
                mGeofenceOpenUponEntryRadioBtn.setChecked(true);
            }

            if ("Upon Exit".equals(geoFence.getGeofenceOpenUponEntry())) {
                mGeofenceOpenUponEntryRadioBtn = (RadioButton) findViewById(R.id.uponExitRadio);
                mGeofenceOpenUponEntryRadioBtn.setChecked(true);
            }
            // The stored number is shown as text, for example 3 becomes "3", and is parsed back
            // with Integer.parseInt on save.
            mGeofenceOpenMile.setText(String.valueOf(geoFence.getGeofenceOpenMile()));

            if (geoFence.getIsGeofenceClose() == 1) {
                mGeofenceClose.setChecked(true);
            } else {
                mGeofenceClose.setChecked(false);
            }
            // Same rule for the close direction: unknown strings select nothing.
            if ("Upon Entry".equals(geoFence.getGeofenceCloseUponEntry())) {
                mGeofenceCloseUponEntryRadioBtn = (RadioButton) findViewById(R.id.closeUponEntryRadio);
                mGeofenceCloseUponEntryRadioBtn.setChecked(true);
            }

            if ("Upon Exit".equals(geoFence.getGeofenceCloseUponEntry())) {
                mGeofenceCloseUponEntryRadioBtn = (RadioButton) findViewById(R.id.closeUponExitRadio);
                mGeofenceCloseUponEntryRadioBtn.setChecked(true);
            }
            mGeofenceCloseMile.setText(String.valueOf(geoFence.getGeofenceCloseMile()));


        }
    }

    /**
     * Records the new target, moves the camera there at once and then animates to zoom 15. It then
     * reverse-geocodes the point so location follows the new position. It needs googleMap to be
     * set; its only caller here is GetLatLongTask, started from listeners that onMapReady installs
     * after storing the map.
     */
    public void changeMap(double lat, double lon) {
        latitude = lat;
        longitude = lon;
        LatLng target = new LatLng(lat, lon);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(target));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));


        new GetAddressTask(context).execute(target);
    }

    @Override
    public void onMapReady(GoogleMap readyMap) {

        Log.e(TAG, "onMapReady: it is called and set to true");
        // The map is stored before the address listeners are attached, so no address lookup can
        // reach changeMap while googleMap is still null.
        googleMap = readyMap;
        ((EditText) findViewById(R.id.fullAddressValue)).setOnFocusChangeListener(geofencingFocusChanged);
        ((EditText) findViewById(R.id.fullAddressValue)).setOnEditorActionListener(fullAddressEditorListener);

        // The my-location layer and the client connection both need fine location; without the
        // permission the request below runs and its answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "onMapReady: get granted");
            googleMap.setMyLocationEnabled(true);
            // Returning false lets the map also run its default action and center on the user. The
            // handler meanwhile copies the last fix into latitude and longitude and looks up its
            // place name.
            readyMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    Location curr = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (curr != null) {
                        latitude = curr.getLatitude();
                        longitude = curr.getLongitude();
                        new GetAddressTask(context).execute(new LatLng(curr.getLatitude(), curr.getLongitude()));
                    } else {
                        Toast.makeText(context, "iGloo app can not access recent last location.\nPlease check the location service.", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            // Connecting here triggers onConnected, which positions the camera.
            mGoogleApiClient.connect();
        } else {
            Log.e(TAG, "onMapReady: need to get permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_REQUEST_PERMISSION_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only this activity's request code is handled; any other code falls through with no
        // action.
        switch (requestCode) {
            case MY_REQUEST_PERMISSION_CODE:
                // A grant for exactly the one requested permission re-runs onMapReady with the
                // stored map, which now takes the granted branch.
                if (permissions.length == 1 &&
                        permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onMapReady(googleMap);
                } else {
                    // On denial, "Request Again" repeats the same request, whose answer comes back
                    // to this method. "OK" leaves the user to type an address instead.
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle("Location Request denied")
                            .setMessage("Without Location permission, we can not locate you. You could put your desired location into FullAddress. And the zone would be assigned that location. ")
                            .setNegativeButton("Request Again", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(thisActivity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            MY_REQUEST_PERMISSION_CODE);
                                }
                            })
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.d(TAG, "onClick: If it is ok, just do nothing.");
                                }
                            })
                            .create();
                    alertDialog.show();
                }
        }
    }

    /**
     * Built in onCreate and connected once the map is ready; onConnected reads its last location.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Last fix read in onConnected; it can be null when the device has no recent location.
     */
    Location mLastLocation;

    @Override
    public void onConnected(Bundle bundle) {

        // A new fence starts at the device's last known position; an edited fence starts at its
        // stored position.
        if (isNew) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude))
                        .zoom(14) //Set zoom level to 14, street level
                        .build(); //Builds the camera position
                // googleMap is set: the client connects only after onMapReady (see onStart).
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // Looks up the place name so a new fence saved without typing an address still
                // gets a locality.
                new GetAddressTask(context).execute(new LatLng(latitude, longitude));
            } else {
                Log.e(TAG, "onConnected: location is null.");
                Toast.makeText(this, "No Last Location available, Please check your location service.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "onConnected: Not a new zone, located to zone location.");
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(geoFence.getLatitude(), geoFence.getLongitude()))
                    .zoom(14) //Set zoom level to 14, street level
                    .build(); //Builds the camera position
            // The camera moves; latitude/longitude already hold the stored position (setContent).
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only informs the user; no state is changed and no reconnect is attempted.
        Toast toast = Toast.makeText(context, "Google service connection is suspended.", Toast.LENGTH_LONG);
        toast.show();
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast toast = Toast.makeText(context, "Google service connection failed.", Toast.LENGTH_LONG);
        // Only informs the user; the map and the address field keep working without the client.
        toast.show();
    }


    /**
     * Leaving the address field geocodes its current text, so moving to another field updates the
     * map just as the Done key does.
     */
    View.OnFocusChangeListener geofencingFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) new GetLatLongTask(context).execute(((TextView) v).getText().toString());
        }
    };


    /**
     * The Done key geocodes the text. Returning true marks the action as handled; other actions
     * return false and get the default behaviour.
     */
    TextView.OnEditorActionListener fullAddressEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                new GetLatLongTask(context).execute(v.getText().toString());
                return true;
            }
            return false;
        }
    };


    /**
     * Reads the form, stores the geofence and returns to the geofence list.
     */
    View.OnClickListener saveButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty field keeps the previous name, which is "default" on a first save.
            if (!mGeofenceChannel.getText().toString().equals("")) {
                name = mGeofenceChannel.getText().toString();
            }

            if (mGeofenceOpen.isChecked()) {
                isGeofenceOpen = 1;
            }

            // The selected button's own text, "Upon Entry" or "Upon Exit", is what gets stored and
            // what setContent later matches.
            int selectedId = mGeofenceOpenUponEntry.getCheckedRadioButtonId();
            // getCheckedRadioButtonId returns -1 when nothing is selected; findViewById then
            // returns null and, like an empty text, the previous value is kept.
            mGeofenceOpenUponEntryRadioBtn = (RadioButton) findViewById(selectedId);
            if (mGeofenceOpenUponEntryRadioBtn != null && !mGeofenceOpenUponEntryRadioBtn.getText().toString().equals("")) {
                GeofenceOpenUponEntry = mGeofenceOpenUponEntryRadioBtn.getText().toString();
            }

            // The mile fields accept an integer; when one is empty the previous value is kept, 0
            // on a first save.
            if (!mGeofenceOpenMile.getText().toString().equals("")) {
                geofenceOpenMile = Integer.parseInt(mGeofenceOpenMile.getText().toString());
            }


            if (mGeofenceClose.isChecked()) {
                isGeofenceClose = 1;
            }

            // The close side follows the same rules as the open side above.
            int selectedId2 = mGeofenceCloseUponEntry.getCheckedRadioButtonId();
            mGeofenceCloseUponEntryRadioBtn = (RadioButton) findViewById(selectedId2);
            if (mGeofenceCloseUponEntryRadioBtn != null && !mGeofenceCloseUponEntryRadioBtn.getText().toString().equals("")) {
                GeofenceCloseUponEntry = mGeofenceCloseUponEntryRadioBtn.getText().toString();
            }

            if (!mGeofenceCloseMile.getText().toString().equals("")) {
                geofenceCloseMile = Integer.parseInt(mGeofenceCloseMile.getText().toString());
            }

            if (isNew) {

                /**
                 * Save to database the new geofence
                 */
                recordDB.open();
                // Ids come from a counter kept in RecordDB. For example, if getGeofenceNumber
                // returns 4, the fence is created with id 5.
                int geonumber = recordDB.getGeofenceNumber();
                long result = geofenceDB.createGeofence(getApplicationContext(), geonumber + 1, selected_dev.getDeviceID(), name, isGeofenceOpen, GeofenceOpenUponEntry, geofenceOpenMile, isGeofenceClose, GeofenceCloseUponEntry, geofenceCloseMile, location, latitude, longitude);
                // The counter moves on only when createGeofence returns -1 or more, so a failed
                // insert does not use up an id.
                if (result > -1) {
                    recordDB.updateGeofence(geonumber + 1);
                }
                geofenceDB.close();
                recordDB.close();

            } else {

                /**
                 * Here we update the geofence
                 */

                geofenceDB.updateGeoFence(geoFence.getGeoFenceID(), name, isGeofenceOpen, GeofenceOpenUponEntry, geofenceOpenMile, isGeofenceClose, GeofenceCloseUponEntry, geofenceCloseMile, location, latitude, longitude);

            }
            // Runs on both paths, so the update path also ends with the databases closed.
            geofenceDB.close();
            recordDB.close();
            // The list screen needs the same device to show its fences.
            Intent i = new Intent(context, GeoFenceActivity.class);
            i.putExtra("selected_dev", selected_dev);
            // This form finishes as the new list screen starts: its databases are closed now, so
            // it must not be returned to and saved again.
            context.startActivity(i);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        // super finishes this activity first; the zones screen is then started on top, so Back
        // always leads there.
        super.onBackPressed();
        Intent intent;

        intent = new Intent(this, ZonesActivity.class);
        startActivity(intent);
    }

}
