// Replacement for MPAndroidChart (com.github.mikephil.charting): the chart's colour constants.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /**
     * Android's holo light blue, #33B5E5.
     */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
