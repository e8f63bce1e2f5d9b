/*
 * Shows a blocking two-button alert built from the dialog_alert layout, with the title and message
 * filling two text views. Each button dismisses the dialog and then calls the matching listener
 * method. setListener must be called before a button is pressed, since the click handlers call the
 * listener without a check.
 */
package com.bellerio.fangsgou.Common.HR;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.bellerio.fangsgou.R;

public class AlertDialogHelper {

    /**
     * Read by the click handlers at click time, so a click dismisses whichever dialog this helper
     * showed last.
     */
    private AlertDialog dialog = null;

    private AlertDialogListener listener;
    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    public void showAlert(Context context, String title, String message, String buttonLeft, String buttonRight) {
        android.view.View view = android.view.LayoutInflater.from(context).inflate(R.layout.dialog_alert, null);

        TextView titleText = view.findViewById(R.id.dailog_title_textview);
        TextView messageText = view.findViewById(R.id.dailog_message_textview);

        Button cancelButton = view.findViewById(R.id.dailog_cancel_button);
        Button confirmButton = view.findViewById(R.id.dailog_confirm_button);

        titleText.setText(title);
        messageText.setText(message);

        cancelButton.setText(buttonLeft);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        confirmButton.setText(buttonRight);
        confirmButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                listener.onConfirm();
            }
        });

        dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);
        // Back presses and outside taps do not close it, so the user leaves only through the two
        // buttons and each close fires one callback.
        dialog.setCancelable(false);
        dialog.show();
    }
}
