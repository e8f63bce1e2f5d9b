/*
 * Callbacks for AlertDialogHelper's two buttons, each run after the dialog is dismissed.
 */
package com.bellerio.fangsgou.Common.HR;

public interface AlertDialogListener {
    void onConfirm();
    void onCancel();
}
