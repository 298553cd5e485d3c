// Replacement for Kennyc BottomSheet (com.kennyc.bottomsheet): a dialog at the bottom of the screen listing a menu resource's items under a title.
package com.kennyc.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class BottomSheet extends Dialog {

    public static final int DISMISS_EVENT_NO_ITEM = -1;

    private final BottomSheetListener mListener;
    private int mDismissEvent = DISMISS_EVENT_NO_ITEM;

    private BottomSheet(Activity activity, int menuRes, int titleRes, BottomSheetListener listener) {
        super(activity);
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = activity.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(0, padding / 2, 0, padding / 2);
        if (titleRes != 0) {
            TextView title = new TextView(activity);
            title.setText(titleRes);
            title.setTextColor(Color.GRAY);
            title.setTextSize(16);
            title.setPadding(padding, padding, padding, padding);
            content.addView(title);
        }

        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.getMenuInflater().inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            row.setTextSize(16);
            row.setTypeface(Typeface.DEFAULT_BOLD);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setCompoundDrawablePadding(padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDismissEvent = item.getItemId();
                    if (mListener != null)
                        mListener.onSheetItemSelected(BottomSheet.this, item, null);
                    dismiss();
                }
            });
            content.addView(row);
        }
        setContentView(content);

        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        setOnShowListener(dialog -> {
            if (mListener != null)
                mListener.onSheetShown(BottomSheet.this, null);
        });
        setOnDismissListener(dialog -> {
            if (mListener != null)
                mListener.onSheetDismissed(BottomSheet.this, null, mDismissEvent);
        });
    }

    /**
     * Keeps the sheet's settings; each show() opens a new sheet from them.
     */
    public static class Builder {
        private final Activity mActivity;
        private int mMenuRes;
        private int mTitleRes;
        private BottomSheetListener mListener;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setSheet(int menuRes) {
            mMenuRes = menuRes;
            return this;
        }

        public Builder setTitle(int titleRes) {
            mTitleRes = titleRes;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            mListener = listener;
            return this;
        }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(mActivity, mMenuRes, mTitleRes, mListener);
            sheet.show();
            return sheet;
        }
    }
}
