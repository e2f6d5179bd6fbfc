// Stand-in for com.hookedonplay.decoviewlib (DecoView charting library, not served here):
// written from its callers in ThermostatActivity.
package com.hookedonplay.decoviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;

/**
 * A view that draws each series as an arc over a total sweep, and runs DecoEvents on
 * them: a move animates a series' value, a colour change recolours it.
 */
public class DecoView extends View {
    private final ArrayList<SeriesItem> mSeries = new ArrayList<>();
    private final ArrayList<Float> mPositions = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcRect = new RectF();
    private int mTotalAngle = 360;
    private int mRotateAngle = 0;

    public DecoView(Context context) {
        this(context, null);
    }

    public DecoView(Context context, AttributeSet attrs) {
        // This stub reads none of the library's dv_ layout attributes, such as dv_lineWidth, which
        // the DecoView library applies to its series.
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * @param totalAngle  the sweep of a full series, in degrees
     * @param rotateAngle where the sweep's gap is centred: 0 puts it at the bottom
     */
    public void configureAngles(int totalAngle, int rotateAngle) {
        mTotalAngle = totalAngle;
        mRotateAngle = rotateAngle;
        invalidate();
    }

    /** Adds a series and returns its index for events. */
    public int addSeries(SeriesItem item) {
        mSeries.add(item);
        mPositions.add(item.getInitialValue());
        invalidate();
        return mSeries.size() - 1;
    }

    public void addEvent(final DecoEvent event) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                execute(event);
            }
        }, event.getDelay());
    }

    /** Removes every series and every pending event. */
    public void deleteAll() {
        mHandler.removeCallbacksAndMessages(null);
        mSeries.clear();
        mPositions.clear();
        invalidate();
    }

    private void execute(final DecoEvent event) {
        final int index = event.getIndex();
        if (index < 0 || index >= mSeries.size()) {
            return;
        }
        if (event.getListener() != null) {
            event.getListener().onEventStart(event);
        }
        if (event.getEventType() == DecoEvent.EventType.EVENT_COLOR_CHANGE) {
            mSeries.get(index).setColor(event.getColor());
            invalidate();
            if (event.getListener() != null) {
                event.getListener().onEventEnd(event);
            }
            return;
        }
        SeriesItem item = mSeries.get(index);
        float target = Math.max(item.getMinValue(), Math.min(item.getMaxValue(), event.getEndPosition()));
        ValueAnimator animator = ValueAnimator.ofFloat(mPositions.get(index), target);
        animator.setDuration(event.getEffectDuration());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (index < mPositions.size()) {
                    mPositions.set(index, (Float) animation.getAnimatedValue());
                    invalidate();
                }
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (event.getListener() != null) {
                    event.getListener().onEventEnd(event);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        for (int i = 0; i < mSeries.size(); i++) {
            SeriesItem item = mSeries.get(i);
            float inset = item.getLineWidth() / 2f;
            mArcRect.set((getWidth() - size) / 2f + inset, (getHeight() - size) / 2f + inset,
                    (getWidth() + size) / 2f - inset, (getHeight() + size) / 2f - inset);
            float range = item.getMaxValue() - item.getMinValue();
            float fraction = range == 0 ? 0 : (mPositions.get(i) - item.getMinValue()) / range;
            mPaint.setColor(item.getColor());
            mPaint.setStrokeWidth(item.getLineWidth());
            float start = 90 + mRotateAngle + (360 - mTotalAngle) / 2f;
            canvas.drawArc(mArcRect, start, mTotalAngle * fraction, false, mPaint);
        }
    }
}
