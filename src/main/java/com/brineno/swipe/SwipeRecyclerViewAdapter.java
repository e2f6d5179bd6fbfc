/*
 * Shows a list of zones as swipeable rows and routes each row's taps. A view holder is inflated
 * once per row view and then rebound to a position. Binding sets the zone name, makes the row pull
 * a hidden bottom panel out from the right edge, and attaches click handlers that capture the
 * bound position. Tapping the row surface opens the zone's contents and the edit button opens the
 * zone editor; both pass the Zone under the extra key "Zone". Delete removes the zone from ZoneDB
 * first, then from the backing list, and notifies the RecyclerView so the rows below are rebound.
 */
package com.brineno.swipe;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.valsaRia.R;
import com.valsaRia.Zone;
import com.valsaRia.ZoneContentsActivity;
import com.valsaRia.ZoneCreationActivity;
import com.torvoto.db.ZoneDB;

import java.util.List;

/**
 * The inherited mItemManger tracks which rows are swiped open, and finds each row's swipe layout
 * through getSwipeLayoutResourceId.
 */
public class SwipeRecyclerViewAdapter extends RecyclerSwipeAdapter<SwipeRecyclerViewAdapter.SimpleViewHolder> {

    private Context mContext;
    /**
     * Replaced with a new ZoneDB on every delete, and used only inside the delete handler.
     */
    ZoneDB zoneDB;
    /**
     * The caller's list is stored as is, so removals made by delete change that same list.
     */
    private List<Zone> mItems;

    public SwipeRecyclerViewAdapter(Context context, List<Zone> items) {
        this.mContext = context;
        mItems = items;
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.swipe_row_item, parent, false);
        return new SimpleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {
        // Only the name is shown here; the full Zone is read from the list again when a button is
        // tapped.
        String item = mItems.get(position).getName();
        viewHolder.zoneName.setText(item);

        // mode of swipe layout settings
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        //add drag edges.(If top and bottom add, then you have to set DragEdge on each SwipeLayout)
        viewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, viewHolder.swipeLayout.findViewById(R.id.bottom_wrapper));

        // Handling different events when swiping
        viewHolder.swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                //when the SurfaceView totally cover the BottomView.
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                //you are swiping.
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                //when the BottomView totally show.
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }



            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });

        // click Listener for surface
        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ZoneContentsActivity.class);
                // Putting a Zone into the intent requires Zone to be Serializable or Parcelable.
                i.putExtra("Zone",  mItems.get(position));
                mContext.startActivity(i);
            }
        });

        viewHolder.zoneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, ZoneCreationActivity.class);
                i.putExtra("Zone",  mItems.get(position));
                mContext.startActivity(i);
                Toast.makeText(v.getContext(), "Clicked on Edit  " + viewHolder.zoneName.getText().toString(), Toast.LENGTH_SHORT).show();
            }
        });

        viewHolder.tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // delete the zone from the database
                Zone zone = mItems.get(position);
                // The database is opened and closed around this single delete, so the adapter
                // keeps no connection open between taps.
                zoneDB = new ZoneDB(mContext);
                zoneDB.open();
                zoneDB.deleteZone(zone);
                zoneDB.close();

                // delete the item from recycler view
                mItemManger.removeShownLayouts(viewHolder.swipeLayout);
                // The database delete runs before this line, so if deleteZone throws, the list and
                // the screen stay unchanged.
                mItems.remove(position);
                notifyItemRemoved(position);
                // Handlers hold their bind-time position, so the rows after the removed one must
                // be rebound. Deleting index 2 of five zones leaves four, and the rows from index
                // 2 onward are rebound with their shifted positions.
                notifyItemRangeChanged(position, mItems.size());
                // Closes any row still pulled open, so a rebound row does not appear with its
                // panel showing.
                mItemManger.closeAllItems();
                Toast.makeText(v.getContext(), "Deleted " + viewHolder.zoneName.getText().toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // mItemManger is member in RecyclerSwipeAdapter Class
        mItemManger.bindView(viewHolder.itemView, position);

    }

    @Override
    public int getItemCount() {
        // The count follows the backing list directly, so it drops by one right after each delete.
        return mItems.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe view id, and the view holder looks up that same id.
        return R.id.swipe;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        TextView zoneName;
        TextView tvDelete, zoneEdit;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            // Looks up the row's child views once, so binding does not search the hierarchy again.
            // These ids must exist in swipe_row_item.
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            zoneName = (TextView) itemView.findViewById(R.id.zoneName);
            tvDelete = (TextView) itemView.findViewById(R.id.tvDelete);
            zoneEdit = (TextView) itemView.findViewById(R.id.zoneEdit);
        }
    }
}
