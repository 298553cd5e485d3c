// Replacement for MPAndroidChart (com.github.mikephil.charting): the settings an x or y axis shares.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {
    private boolean mEnabled = true;
    private Typeface mTypeface;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;
    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private boolean mCenterAxisLabels;
    private boolean mGranularityEnabled;
    private float mGranularity = 1f;
    private IAxisValueFormatter mValueFormatter;
    boolean mAxisMinimumSet;
    float mAxisMinimum;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * @param size in dp
     */
    public void setTextSize(float size) {
        // Stored as given; the library clamps the size to 6-24 and converts it from dp to pixels.
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /**
     * Labels sit halfway between two label positions instead of on them.
     */
    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    /**
     * The smallest distance between two labels, when granularity is enabled.
     */
    public void setGranularity(float granularity) {
        // Unlike the library, this does not also enable granularity, so getGranularity stays 0
        // until setGranularityEnabled(true).
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularityEnabled ? mGranularity : 0f;
    }

    public void setAxisMinimum(float min) {
        mAxisMinimumSet = true;
        mAxisMinimum = min;
    }

    public boolean isAxisMinimumSet() {
        return mAxisMinimumSet;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * The label of a value: through the formatter if one is set, else the number itself.
     */
    public String getFormattedLabel(float value) {
        // The library's version takes a label index; this one formats the value itself, e.g. 3.0
        // gives "3" and 2.5 gives "2.5".
        if (mValueFormatter != null)
            return mValueFormatter.getFormattedValue(value, this);
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
