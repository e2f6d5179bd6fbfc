/*
 * Draws one filled rectangle per wizard page across the padded width, coloured by where it sits
 * relative to the current page, and maps a finger lift to the rectangle under it. setPageCount and
 * setCurrentPage both trigger a redraw. tabWidth is shared by drawing and hit-testing, so taps
 * line up with what is drawn.
 */
package com.torvoto.ViewHelper.CustomWizardPage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of tabs, one per wizard page: pages before the current one are marked done, the current
 * one is highlighted. A tap on a tab reports its page.
 */
public class CustomStepPagerStrip extends View {

    public interface OnPageSelectedListener {
        void onPageStripSelected(int position);
    }

    private static final int COLOR_DONE = 0xFF5B8DD6;
    private static final int COLOR_CURRENT = 0xFF1A4FA0;
    private static final int COLOR_NEXT = 0xFFCCCCCC;

    private int mPageCount;
    private int mCurrentPage;
    private OnPageSelectedListener mOnPageSelectedListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mGap;

    public CustomStepPagerStrip(Context context) {
        this(context, null);
    }

    public CustomStepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The gap between tabs is 4 dp converted to pixels, for example 8 px at density 2.
        mGap = 4 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnPageSelectedListener(OnPageSelectedListener listener) {
        mOnPageSelectedListener = listener;
    }

    public void setPageCount(int count) {
        mPageCount = count;
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        invalidate();
    }

    private float tabWidth() {
        // Splits the padded width, less the gaps between tabs, evenly. For example, width 320 with
        // no padding, 4 pages and an 8 px gap gives (320 - 24) / 4 = 74. Zero pages gives 0 and
        // avoids dividing by zero.
        return mPageCount == 0 ? 0 : (getWidth() - getPaddingLeft() - getPaddingRight() - mGap * (mPageCount - 1)) / mPageCount;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = tabWidth();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        for (int i = 0; i < mPageCount; i++) {
            // A tab before the current one is done, the tab equal to it is current, and a tab
            // after it is upcoming.
            mPaint.setColor(i < mCurrentPage ? COLOR_DONE : (i == mCurrentPage ? COLOR_CURRENT : COLOR_NEXT));
            float left = getPaddingLeft() + i * (w + mGap);
            canvas.drawRect(left, top, left + w, bottom, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mOnPageSelectedListener != null && mPageCount > 0) {
            float w = tabWidth() + mGap;
            // Each tab plus the gap after it forms one slot. With 74 + 8 = 82, x = 170 falls in
            // slot 2. A tap inside a gap counts as the tab to its left.
            int position = (int) ((event.getX() - getPaddingLeft()) / w);
            // Truncation toward zero puts a tap just inside the left padding on tab 0. Positions
            // outside 0 to count - 1 are ignored.
            if (position >= 0 && position < mPageCount) {
                mOnPageSelectedListener.onPageStripSelected(position);
            }
        }
        // Consumes every event, so ACTION_UP is still delivered after ACTION_DOWN.
        return true;
    }
}
