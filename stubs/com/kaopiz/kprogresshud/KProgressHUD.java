// Replacement for KProgressHUD (com.kaopiz.kprogresshud): a dialog with a spinning indeterminate ProgressBar on a dark rounded box.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class KProgressHUD {

    /**
     * Only the spinning style exists here; the library also offers pie, annular and bar styles.
     */
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    private Dialog mDialog;
    private Style mStyle = Style.SPIN_INDETERMINATE;
    private boolean mCancellable = true;
    private int mAnimationSpeed = 1;
    private float mDimAmount = 0f;

    private KProgressHUD(Context context) {
        mContext = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        mStyle = style;
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        return this;
    }

    /**
     * Kept for the spinner's speed; the platform spinner turns at its own rate.
     */
    public KProgressHUD setAnimationSpeed(int scale) {
        mAnimationSpeed = scale;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    /**
     * Builds the dialog on first use; call on the main thread.
     */
    public KProgressHUD show() {
        if (mDialog == null) {
            float density = mContext.getResources().getDisplayMetrics().density;
            ProgressBar spinner = new ProgressBar(mContext);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            GradientDrawable box = new GradientDrawable();
            box.setColor(0xCC333333);
            box.setCornerRadius(10 * density);
            FrameLayout content = new FrameLayout(mContext);
            content.setBackground(box);
            int padding = (int) (20 * density);
            content.setPadding(padding, padding, padding, padding);
            content.addView(spinner);

            mDialog = new Dialog(mContext);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(content);
            Window window = mDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(mDimAmount);
        }
        mDialog.setCancelable(mCancellable);
        if (!mDialog.isShowing())
            mDialog.show();
        return this;
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Safe from any thread: the dialog posts its dismissal to its own thread.
     */
    public void dismiss() {
        if (mDialog != null)
            mDialog.dismiss();
    }
}
