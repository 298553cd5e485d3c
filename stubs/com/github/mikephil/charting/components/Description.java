// Replacement for MPAndroidChart (com.github.mikephil.charting): the text a chart shows in its lower right corner.
package com.github.mikephil.charting.components;

public class Description {
    private boolean mEnabled = true;
    private String mText = "";

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
