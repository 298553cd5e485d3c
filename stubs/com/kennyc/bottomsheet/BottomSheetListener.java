// Replacement for Kennyc BottomSheet (com.kennyc.bottomsheet): what a sheet reports to its owner.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {

    void onSheetShown(BottomSheet bottomSheet, Object object);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item, Object object);

    /**
     * @param dismissEvent the id of the item that was tapped, or BottomSheet.DISMISS_EVENT_NO_ITEM
     */
    void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent);
}
