/*
 * A circular seek control: it draws a grey track, a coloured progress arc over it and an optional
 * thumb at the progress point, and turns touches into progress values. Touches become an angle in
 * progressAt, then a clamped value in updateProgress, which stores it, tells the listener and
 * redraws. onDraw maps the stored value back to an angle with the same START and SWEEP constants,
 * so drawing and touch always agree. The listener gets start and stop calls around each drag, with
 * progress changes in between.
 */
package com.torvoto.ViewHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A circular seek bar over a 300° arc with its gap at the bottom (the thermostat's DecoView
 * arc). Progress runs 0..100 clockwise; dragging the thumb changes it and tells the listener.
 */
public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private static final int MAX = 100;
    /**
     * With a 300° sweep START works out to 90 + 30 = 120° (lower left), and the arc ends at 420°,
     * that is 60° (lower right), so the 60° gap is centred on 6 o'clock.
     */
    private static final float SWEEP = 300f;
    /** Angle (canvas degrees, 0 = 3 o'clock, clockwise) where progress 0 sits. */
    private static final float START = 90f + (360f - SWEEP) / 2f;

    private int mProgress = 0;
    private int mArcColor = 0xFFCCCCCC;
    private int mProgressColor = 0xFF1A4FA0;
    private Drawable mThumb;
    private OnSeekArcChangeListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final float mArcWidth;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels, for example 8 px at density 2; it is both the stroke width and the
        // smallest inset used by radius().
        mArcWidth = 4 * context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mArcWidth);
    }

    public void setArcColor(int color) {
        mArcColor = color;
        invalidate();
    }

    public void setProgressColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    /** The thumb drawn at the progress point (a selector with pressed/normal states). */
    public void setmThumb(Drawable thumb) {
        mThumb = thumb;
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Out-of-range values are clamped, so setProgress(150) stores 100; the listener is called
        // on every call, even when the value is unchanged.
        progress = Math.max(0, Math.min(MAX, progress));
        mProgress = progress;
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    private float radius() {
        int thumb = mThumb == null ? 0 : Math.max(mThumb.getIntrinsicWidth(), mThumb.getIntrinsicHeight());
        // The circle is inset by half the stroke or half the thumb, whichever is larger, so both
        // stay inside the view: a 200×300 view with an 8 px stroke and a 40 px thumb gives 100 −
        // 20 = 80.
        return Math.min(getWidth(), getHeight()) / 2f - Math.max(mArcWidth, thumb / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setColor(mArcColor);
        canvas.drawArc(mRect, START, SWEEP, false, mPaint);
        // Progress 50 gives a sweep of 150°, so the thumb sits at 120 + 150 = 270°, straight above
        // the centre.
        float sweep = SWEEP * mProgress / MAX;
        mPaint.setColor(mProgressColor);
        canvas.drawArc(mRect, START, sweep, false, mPaint);
        if (mThumb != null) {
            double a = Math.toRadians(START + sweep);
            // Canvas angles grow clockwise and y grows downward, so cos and sin give the point on
            // the circle directly: at 270° this is (cx, cy − r).
            int tx = (int) (cx + r * Math.cos(a));
            int ty = (int) (cy + r * Math.sin(a));
            int hw = mThumb.getIntrinsicWidth() / 2;
            int hh = mThumb.getIntrinsicHeight() / 2;
            mThumb.setBounds(tx - hw, ty - hh, tx + hw, ty + hh);
            mThumb.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mThumb != null && mThumb.isStateful()) {
            // setPressed in onTouchEvent changes the view's drawable state, and this passes it on
            // so a selector thumb shows its pressed look while dragging.
            mThumb.setState(getDrawableState());
        }
    }

    /** Progress for a touch point, or -1 when it falls in the arc's gap. */
    private int progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // atan2 gives −180..180 with y pointing down. A touch straight above the centre gives −90,
        // so (−90 − 120 + 720) % 360 = 150. A touch straight below gives 90, so (90 − 120 + 720) %
        // 360 = 330.
        double fromStart = (angle - START + 720) % 360;
        if (fromStart > SWEEP) {
            return -1;
        }
        // 150 / 300 × 100 = 50; the result is rounded to the nearest whole step.
        return (int) Math.round(fromStart / SWEEP * MAX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                moveTo(event);
                break;
            case MotionEvent.ACTION_MOVE:
                moveTo(event);
                break;
            case MotionEvent.ACTION_UP:
                moveTo(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Returning true for every action keeps the MOVE, UP and CANCEL events of the gesture
        // coming to this view after DOWN.
        return true;
    }

    private void moveTo(MotionEvent event) {
        int progress = progressAt(event.getX(), event.getY());
        // Touches in the gap (−1) leave the progress as it is, and unchanged values are skipped,
        // so a drag reports only real changes.
        if (progress >= 0 && progress != mProgress) {
            updateProgress(progress, true);
        }
    }
}
