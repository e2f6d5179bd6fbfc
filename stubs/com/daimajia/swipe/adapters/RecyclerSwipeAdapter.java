// Stand-in for com.daimajia.swipe.adapters.RecyclerSwipeAdapter (AndroidSwipeLayout 1.2.0, not
// served here; the real one is built on the old support RecyclerView): a RecyclerView adapter
// whose rows are SwipeLayouts, with mItemManger keeping which rows are open (one at a time).
package com.daimajia.swipe.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;

/**
 * Lacks the library's adapter-level openItem and closeItem.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected SwipeItemRecyclerMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);

    /** The id of the row's SwipeLayout. */
    public abstract int getSwipeLayoutResourceId(int position);
}
