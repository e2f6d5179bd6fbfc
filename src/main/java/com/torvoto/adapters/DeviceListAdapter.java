package com.torvoto.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valsaRia.Device.Device;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;

import java.util.ArrayList;

/**
 * The device tiles of a zone's grid (ZoneContentsActivity). Each device draws its own tile
 * (Device.showInAdapter) and keeps the tile's view for its connecting spinner and fade. An item's
 * id is its position, which the grid's context menu uses as the index into the device list.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final ZoneContentsActivity zoneContentsActivity;
    private final Context context;
    private final ArrayList<Device> devices;
    private final Zone zone;

    public DeviceListAdapter(ZoneContentsActivity zoneContentsActivity, Context context, ArrayList<Device> devices, Zone zone) {
        this.zoneContentsActivity = zoneContentsActivity;
        this.context = context;
        // The list is kept by reference, so changes to it show here after notifyDataSetChanged.
        this.devices = devices;
        this.zone = zone;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each tile gets its own view (no recycling): a device keeps the view it was drawn in, so a
     * reused view would make two devices draw into one tile.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The tile is inflated with the parent's layout params but not attached; the grid attaches
        // it itself.
        View tile = LayoutInflater.from(zoneContentsActivity).inflate(R.layout.device_grid_item, parent, false);
        // The device binds its data into the fresh tile and keeps it.
        devices.get(position).showInAdapter(context, tile);
        return tile;
    }
}
