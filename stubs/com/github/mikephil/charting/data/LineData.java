// Replacement for MPAndroidChart (com.github.mikephil.charting): the data sets a LineChart draws.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> mDataSets;

    public LineData(LineDataSet... dataSets) {
        // Fixed-size view of the array; the library builds an ArrayList.
        mDataSets = Arrays.asList(dataSets);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public void setValueTextColor(int color) {
        for (LineDataSet set : mDataSets)
            set.setValueTextColor(color);
    }

    public void setValueTextSize(float size) {
        for (LineDataSet set : mDataSets)
            set.setValueTextSize(size);
    }
}
