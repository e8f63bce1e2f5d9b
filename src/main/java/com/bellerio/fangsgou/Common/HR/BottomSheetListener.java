/*
 * Callbacks for BottomSheetHelper's three buttons, each run after the sheet closes.
 */
package com.bellerio.fangsgou.Common.HR;

public interface BottomSheetListener {
    void onFirstClick();
    void onSecondClick();
    void onCancelClick();
}
