// Stand-in for com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl (AndroidSwipeLayout 1.2.0,
// not served here): keeps which row of a RecyclerSwipeAdapter is open (one at a time; opening a row
// closes the others) and restores each row's state when the RecyclerView rebinds it.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The library's manager also has a Multiple mode that lets several rows stay open at once. This
 * stub always keeps at most one open row, as the library's default Single mode does.
 */
public class SwipeItemRecyclerMangerImpl {

    private final RecyclerSwipeAdapter<?> adapter;
    private final Set<Integer> openPositions = new HashSet<>();
    private final Set<SwipeLayout> shownLayouts = new HashSet<>();

    public SwipeItemRecyclerMangerImpl(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    private static final class Tracker implements SwipeLayout.SwipeListener {
        final SwipeItemRecyclerMangerImpl manager;
        int position;

        Tracker(SwipeItemRecyclerMangerImpl manager, int position) {
            this.manager = manager;
            this.position = position;
        }

        @Override public void onStartOpen(SwipeLayout layout) {
            for (SwipeLayout other : new ArrayList<>(manager.shownLayouts)) {
                if (other != layout) other.close();
            }
        }
        @Override public void onOpen(SwipeLayout layout) {
            manager.openPositions.clear();
            manager.openPositions.add(position);
        }
        @Override public void onStartClose(SwipeLayout layout) { }
        @Override public void onClose(SwipeLayout layout) {
            manager.openPositions.remove(position);
        }
        @Override public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) { }
        @Override public void onHandRelease(SwipeLayout layout, float xvel, float yvel) { }
    }

    /** Ties the row's SwipeLayout to its position and opens or closes it as last left. */
    public void bindView(View view, int position) {
        int id = adapter.getSwipeLayoutResourceId(position);
        SwipeLayout layout = (SwipeLayout) view.findViewById(id);
        if (layout == null) {
            throw new IllegalStateException("can not find SwipeLayout in target view");
        }
        Object tag = layout.getTag(id);
        Tracker tracker;
        if (tag instanceof Tracker) {
            tracker = (Tracker) tag;
            tracker.position = position;
        } else {
            tracker = new Tracker(this, position);
            layout.addSwipeListener(tracker);
            layout.setTag(id, tracker);
        }
        shownLayouts.add(layout);
        if (openPositions.contains(position)) {
            layout.open();
        } else {
            layout.close();
        }
    }

    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    public void closeAllItems() {
        openPositions.clear();
        for (SwipeLayout s : new ArrayList<>(shownLayouts)) {
            s.close();
        }
    }
}
