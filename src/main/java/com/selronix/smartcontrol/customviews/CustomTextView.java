package com.selronix.smartcontrol.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's regular face, Roboto Regular from the assets. The face is loaded once
 * and shared by every instance.
 */
public class CustomTextView extends TextView {

    private static Typeface mTypeface;

    public CustomTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setTypeface(getRegularFace(context));
    }

    static Typeface getRegularFace(Context context) {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto_regular.ttf");
        }
        return mTypeface;
    }
}
