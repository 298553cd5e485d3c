/*
 * A ListView that takes the full height of all its items instead of scrolling, so it can sit
 * inside another scrolling container.
 */
package com.selronix.smartcontrol.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    /**
     * Measures with an AT_MOST size of Integer.MAX_VALUE >> 2, which fits the bits MeasureSpec
     * leaves after its two mode bits, and then writes the measured height back into the layout
     * params.
     */
    @Override

    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure with an effectively unbounded height so every item is laid out
        int heightMeasureSpecCustom = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,

                MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpecCustom);

        ViewGroup.LayoutParams params = getLayoutParams();

        params.height = getMeasuredHeight();

    }
}
