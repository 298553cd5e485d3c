/*
 * Draws text with the shared face that CustomTextView loads, in its bold style, from each of the
 * three constructors.
 */
package com.selronix.smartcontrol.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the bold style of the app's regular face (see CustomTextView).
 */
public class CustomTextViewBold extends TextView {

    public CustomTextViewBold(Context context) {
        super(context);
        init(context);
    }

    public CustomTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The face is fetched through CustomTextView's static cache, so no second font is loaded
        // from the assets.
        setTypeface(CustomTextView.getRegularFace(context), Typeface.BOLD);
    }
}
