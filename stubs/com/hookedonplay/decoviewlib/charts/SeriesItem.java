// Stand-in for com.hookedonplay.decoviewlib (DecoView charting library, not served here):
// written from its callers in ThermostatActivity.
package com.hookedonplay.decoviewlib.charts;

/** One arc of a DecoView: its colour, value range, start value and line width. */
public class SeriesItem {
    private int color;
    private final float minValue;
    private final float maxValue;
    private final float initialValue;
    private final float lineWidth;

    private SeriesItem(Builder builder) {
        color = builder.color;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        initialValue = builder.initialValue;
        lineWidth = builder.lineWidth;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public static class Builder {
        private final int color;
        private float minValue = 0;
        private float maxValue = 100;
        private float initialValue = 0;
        private float lineWidth = 30;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
