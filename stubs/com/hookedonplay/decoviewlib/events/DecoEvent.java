// Stand-in for com.hookedonplay.decoviewlib (DecoView charting library, not served here):
// written from its callers in ThermostatActivity.
package com.hookedonplay.decoviewlib.events;

/**
 * An animation step for one series of a DecoView: move it to a value, or change its colour,
 * after a delay and over a duration, telling a listener when it starts and ends.
 */
public class DecoEvent {
    /**
     * Only move and colour change, while the real enum also has EVENT_SHOW, EVENT_HIDE and
     * EVENT_EFFECT.
     */
    public enum EventType {
        EVENT_MOVE,
        EVENT_COLOR_CHANGE
    }

    public interface ExecuteEventListener {
        void onEventStart(DecoEvent event);

        void onEventEnd(DecoEvent event);
    }

    /** Duration when none is given, in ms. */
    public static final long DEFAULT_DURATION = 1000;

    private final EventType eventType;
    private final float endPosition;
    private final int color;
    private final int index;
    private final long delay;
    private final long duration;
    private final ExecuteEventListener listener;

    private DecoEvent(Builder b) {
        eventType = b.eventType;
        endPosition = b.endPosition;
        color = b.color;
        index = b.index;
        delay = b.delay;
        duration = b.duration;
        listener = b.listener;
    }

    public EventType getEventType() {
        return eventType;
    }

    public float getEndPosition() {
        return endPosition;
    }

    public int getColor() {
        return color;
    }

    public int getIndex() {
        return index;
    }

    public long getDelay() {
        return delay;
    }

    public long getEffectDuration() {
        return duration;
    }

    public ExecuteEventListener getListener() {
        return listener;
    }

    public static class Builder {
        private final EventType eventType;
        private float endPosition;
        private int color;
        private int index = -1;
        private long delay = 0;
        private long duration = DEFAULT_DURATION;
        private ExecuteEventListener listener;

        /** Moves the series to a value. */
        public Builder(float endPosition) {
            this.eventType = EventType.EVENT_MOVE;
            this.endPosition = endPosition;
        }

        /** An event carrying a colour, e.g. EVENT_COLOR_CHANGE. */
        public Builder(EventType eventType, int color) {
            this.eventType = eventType;
            this.color = color;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setListener(ExecuteEventListener listener) {
            this.listener = listener;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
