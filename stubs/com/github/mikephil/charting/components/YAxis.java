// Replacement for MPAndroidChart (com.github.mikephil.charting): a y axis, its labels inside or outside the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;

    public void setPosition(YAxisLabelPosition position) {
        mPosition = position;
    }

    public YAxisLabelPosition getLabelPosition() {
        return mPosition;
    }

    /**
     * true: the axis starts at 0 whatever the data; false: at the smallest value.
     */
    public void setStartAtZero(boolean startAtZero) {
        mAxisMinimumSet = startAtZero;
        mAxisMinimum = 0f;
    }
}
