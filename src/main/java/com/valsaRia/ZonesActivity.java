/*
 * Builds the zone list screen. onCreate styles the header, reads every zone from ZoneDB into a
 * RecyclerView backed by SwipeRecyclerViewAdapter, and wires the add button. The options menu
 * inflated from R.menu.zones holds the sign-out item, which onOptionsItemSelected hands to
 * AuthenticatorKt.signOutFromAllProviders.
 */
package com.valsaRia;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Login.AuthenticatorKt;
import com.brineno.swipe.SwipeRecyclerViewAdapter;
import com.torvoto.db.ZoneDB;

import java.util.List;

/**
 * The user's zones. A tap on a row opens the zone's devices (ZoneContentsActivity); a row swiped
 * left shows edit (ZoneCreationActivity) and delete; the add button opens ZoneCreationActivity
 * for a new zone. The action bar's options menu signs out.
 */
public class ZonesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zones);

        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf"));

        // The database is opened, read and closed before the list is built, so the adapter
        // receives a list already in memory that shows the table as it was when the screen was
        // created.
        ZoneDB zoneDB = new ZoneDB(this);
        zoneDB.open();
        List<Zone> zones = zoneDB.getAllZones();
        zoneDB.close();

        RecyclerView zoneList = (RecyclerView) findViewById(R.id.zoneList);
        zoneList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives this activity and the loaded zones; the rows, the taps and the
        // swipe actions all come from it.
        zoneList.setAdapter(new SwipeRecyclerViewAdapter(this, zones));

        ImageButton addNewZone = (ImageButton) findViewById(R.id.addNewZone);
        addNewZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ZonesActivity.this, ZoneCreationActivity.class));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zones, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the sign-out item as handled; any other item falls through to the
        // superclass.
        if (item.getItemId() == R.id.signOut) {
            AuthenticatorKt.signOutFromAllProviders(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
