// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout 1.2.0, not served here): a row
// whose last child (the surface) can be dragged sideways to show the view added for that edge
// (addDrag) beneath it (LayDown) or pulled in beside it (PullOut). A drag released past half the
// bottom view's width opens the row, otherwise it closes; open()/close() do the same at once.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /**
     * The library's DragEdge also has Top and Bottom, but this stub swipes only sideways.
     */
    public enum DragEdge { Left, Right }

    public enum ShowMode { LayDown, PullOut }

    public enum Status { Close, Open, Middle }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final Map<DragEdge, View> dragEdges = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private DragEdge currentEdge;
    /** The surface's horizontal offset: 0 closed, +/- the bottom view's width open. */
    private int offset;
    private float downX, downY;
    private int downOffset;
    private boolean dragging;
    /** Set by open() (also before the first layout), cleared when the row closes. */
    private boolean opened;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        applyOffset();
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdges.put(edge, child);
        if (currentEdge == null) {
            currentEdge = edge;
        }
        applyOffset();
    }

    public void addSwipeListener(SwipeListener l) {
        listeners.add(l);
    }

    public void removeSwipeListener(SwipeListener l) {
        listeners.remove(l);
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    public Status getOpenStatus() {
        return opened ? Status.Open : offset == 0 ? Status.Close : Status.Middle;
    }

    /**
     * The library's open() slides the surface with an animation by default, but here the offset
     * jumps straight to the open position and onOpen fires at once.
     */
    public void open() {
        if (currentEdge == null) {
            return;
        }
        if (getOpenStatus() == Status.Close) {
            for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
        }
        opened = true;
        setOffset(openOffset());
        for (SwipeListener l : new ArrayList<>(listeners)) l.onOpen(this);
    }

    /**
     * As with open(), this stub closes at once with no slide, where the library's close() animates
     * by default.
     */
    public void close() {
        if (getOpenStatus() == Status.Close) {
            return;
        }
        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartClose(this);
        opened = false;
        setOffset(0);
        for (SwipeListener l : new ArrayList<>(listeners)) l.onClose(this);
    }

    private int bottomWidth() {
        View bottom = currentEdge == null ? null : dragEdges.get(currentEdge);
        return bottom == null ? 0 : bottom.getWidth();
    }

    private int openOffset() {
        return currentEdge == DragEdge.Right ? -bottomWidth() : bottomWidth();
    }

    private void setOffset(int newOffset) {
        offset = newOffset;
        applyOffset();
        for (SwipeListener l : new ArrayList<>(listeners)) l.onUpdate(this, offset, 0);
    }

    /** Places the surface and the bottom views for the current offset. */
    private void applyOffset() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(offset);
        for (Map.Entry<DragEdge, View> e : dragEdges.entrySet()) {
            View bottom = e.getValue();
            if (bottom == null || bottom == surface) {
                continue;
            }
            boolean shown = e.getKey() == currentEdge && offset != 0;
            bottom.setVisibility(shown ? VISIBLE : INVISIBLE);
            int w = bottom.getWidth();
            // LayDown: the bottom view waits at its edge under the surface. PullOut: it sits just
            // outside the edge and comes in with the surface.
            int rest = e.getKey() == DragEdge.Right ? getWidth() - w - bottom.getLeft() : -bottom.getLeft();
            int hidden = e.getKey() == DragEdge.Right ? rest + w : rest - w;
            bottom.setTranslationX(showMode == ShowMode.LayDown ? rest : hidden + (e.getKey() == currentEdge ? offset : 0));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (opened) {
            offset = openOffset();
        }
        applyOffset();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (currentEdge != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (offset == 0) {
                        for (SwipeListener l : new ArrayList<>(listeners)) l.onStartOpen(this);
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentEdge == null) {
                    return false;
                }
                dragging = true;
                opened = false;
                int w = bottomWidth();
                int wanted = downOffset + (int) (ev.getX() - downX);
                setOffset(currentEdge == DragEdge.Right ? Math.max(-w, Math.min(0, wanted)) : Math.max(0, Math.min(w, wanted)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // The library passes the real release velocities here. This stub always passes 0,
                // and its open-or-close choice below ignores how fast the row was flung.
                for (SwipeListener l : new ArrayList<>(listeners)) l.onHandRelease(this, 0, 0);
                if (Math.abs(offset) * 2 > bottomWidth()) {
                    open();
                } else {
                    opened = true; // so that close() reports the closing
                    close();
                }
                return true;
            default:
                return false;
        }
    }
}
