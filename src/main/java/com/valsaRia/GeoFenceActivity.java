/*
 * Lists the geofences of the device from the "selected_dev" extra. In onCreate it reads them once
 * from GeoFenceDB into the geofences list, and the adapter renders that list directly, so a row's
 * position is its index in the list. Tapping a row or the add button opens
 * GeofenceCreationActivity. Delete removes the row from the database first, then from the list,
 * and then redraws. The list is loaded only in onCreate.
 */
package com.valsaRia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torvoto.db.GeoFenceDB;
import com.valsaRia.Device.Device;

import java.util.List;

/**
 * The geofences of the device passed as "selected_dev". A tap on a row opens it for editing in
 * GeofenceCreationActivity ("GeoFence"), Delete removes it, and the add button opens
 * GeofenceCreationActivity for a new one.
 */
public class GeoFenceActivity extends Activity {

    /**
     * This is the device whose geofences are shown. It is read from the "selected_dev" extra and
     * must be present, because its getDeviceID() is called straight away.
     */
    private Device selected_dev;
    /**
     * This list is shared by the adapter, the click handlers and deleteGeofence, and list
     * positions index into it directly.
     */
    private List<GeoFence> geofences;
    private GeofenceListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_fence);
        selected_dev = (Device) getIntent().getSerializableExtra("selected_dev");

        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        // The database is opened only around the single query and closed again.
        GeoFenceDB geoFenceDB = new GeoFenceDB(this);
        geoFenceDB.open();
        geofences = geoFenceDB.getAllGeofences(selected_dev.getDeviceID());
        geoFenceDB.close();

        ListView list = (ListView) findViewById(R.id.geofenceList);
        adapter = new GeofenceListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps row positions one to one onto the list, so position selects the
                // tapped geofence.
                openGeofenceCreation(geofences.get(position));
            }
        });

        ImageButton addNewGeofence = (ImageButton) findViewById(R.id.addNewGeofence);
        addNewGeofence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGeofenceCreation(null);
            }
        });
    }

    /** A null geofence opens the form for a new one. */
    private void openGeofenceCreation(GeoFence geoFence) {
        Intent intent = new Intent(this, GeofenceCreationActivity.class);
        // The device is passed on, so the creation form knows which device the geofence belongs
        // to.
        intent.putExtra("selected_dev", selected_dev);
        if (geoFence != null) {
            intent.putExtra("GeoFence", geoFence);
        }
        startActivity(intent);
    }

    private void deleteGeofence(int position) {
        GeoFenceDB geoFenceDB = new GeoFenceDB(this);
        geoFenceDB.open();
        // The database delete has to run before the list removal, because it reads the geofence at
        // this position, and removing it first would delete whichever geofence moved into that
        // index.
        geoFenceDB.deleteGeoFence(geofences.get(position));
        geoFenceDB.close();
        geofences.remove(position);
        // Redrawing rebinds every visible row, so each row's delete listener picks up its position
        // after the shift.
        adapter.notifyDataSetChanged();
    }

    private class GeofenceListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        GeofenceListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return geofences.size();
        }

        @Override
        public Object getItem(int position) {
            return geofences.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is its position, not the geofence id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused when one is offered, and a new row is inflated only
            // when none is.
            View row = convertView != null ? convertView : inflater.inflate(R.layout.geofence_row_item, parent, false);
            GeoFence geoFence = geofences.get(position);
            ((TextView) row.findViewById(R.id.geofenceName)).setText(geoFence.getName());
            ((TextView) row.findViewById(R.id.geofenceLocation)).setText(geoFence.getLocation());
            // The listener is set again on every bind, because a recycled row still holds the
            // listener for its old position.
            row.findViewById(R.id.geofenceDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteGeofence(position);
                }
            });
            return row;
        }
    }
}
