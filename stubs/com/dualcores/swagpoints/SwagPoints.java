// Stand-in for com.dualcores.swagpoints.SwagPoints (a circular dial picker; the library is not
// served). A working dial: an arc from the bottom-left round to the bottom-right; dragging the
// thumb along it picks a whole number of points between the minimum and the maximum and reports
// it, with the start and end of the drag, to the OnSwagPointsChangeListener.
package com.dualcores.swagpoints;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The library reads the dial's points, range and look from XML attributes. This stub passes attrs
 * only to View, so min stays 0, max stays 100 and points starts at 0, and no setter changes them.
 */
public class SwagPoints extends View {

    public interface OnSwagPointsChangeListener {
        void onPointsChanged(SwagPoints swagPoints, int points, boolean fromUser);

        void onStartTrackingTouch(SwagPoints swagPoints);

        void onStopTrackingTouch(SwagPoints swagPoints);
    }

    /** The arc starts at 135 degrees (bottom left, clockwise from 3 o'clock) and spans 270. */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private int min = 0;
    private int max = 100;
    private int points = 0;
    private OnSwagPointsChangeListener listener;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public SwagPoints(Context context) {
        this(context, null);
    }

    public SwagPoints(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwagPoints(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(6 * density);
        arcPaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setColor(Color.rgb(255, 111, 0));
        thumbPaint.setColor(Color.WHITE);
    }

    public void setOnSwagPointsChangeListener(OnSwagPointsChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = arcPaint.getStrokeWidth() * 2;
        float size = Math.min(getWidth(), getHeight()) - 2 * pad;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        arcRect.set(left, top, left + size, top + size);
        float fraction = (points - min) / (float) (max - min);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint);
        double thumbAngle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        canvas.drawCircle(arcRect.centerX() + (float) (size / 2 * Math.cos(thumbAngle)),
                arcRect.centerY() + (float) (size / 2 * Math.sin(thumbAngle)),
                arcPaint.getStrokeWidth() * 1.5f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Maps the touch angle round the centre onto the arc; touches in the gap at the bottom are ignored. */
    private void updateFromTouch(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP_ANGLE) {
            return;
        }
        int newPoints = min + (int) Math.round(fromStart / SWEEP_ANGLE * (max - min));
        if (newPoints != points) {
            points = newPoints;
            invalidate();
            if (listener != null) {
                listener.onPointsChanged(this, points, true);
            }
        }
    }
}
