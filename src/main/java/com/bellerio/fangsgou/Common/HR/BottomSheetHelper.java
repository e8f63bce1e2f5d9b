/*
 * Shows a bottom sheet from the dialog_sheet layout with two action buttons and a cancel button.
 * Every button dismisses the sheet before calling its listener method, so setListener must come
 * first.
 */
package com.bellerio.fangsgou.Common.HR;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.widget.Button;

import com.bellerio.fangsgou.R;

public class BottomSheetHelper {

    /**
     * Replaced on every showBottomSheet call; click handlers read it when pressed.
     */
    private BottomSheetDialog dialog = null;

    private BottomSheetListener listener;
    public void setListener(BottomSheetListener listener) {
        this.listener = listener;
    }

    /**
     * Titles map in order: titleFirst to onFirstClick, titleSecond to onSecondClick and
     * titleCancel to onCancelClick.
     */
    public void showBottomSheet(Context context, String titleFirst, String titleSecond, String titleCancel) {
        android.view.View view = android.view.LayoutInflater.from(context).inflate(R.layout.dialog_sheet, null);

        Button firstButton = view.findViewById(R.id.dailog_sheet1_button);
        Button secondButton = view.findViewById(R.id.dailog_sheet2_button);
        Button cancelButton = view.findViewById(R.id.dailog_cancel_button);

        firstButton.setText(titleFirst);
        firstButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                listener.onFirstClick();
            }
        });

        secondButton.setText(titleSecond);
        secondButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                listener.onSecondClick();
            }
        });

        cancelButton.setText(titleCancel);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                dialog.dismiss();
                listener.onCancelClick();
            }
        });

        dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        // Back presses and outside taps also dismiss the sheet, but no listener method is called
        // in that case.
        dialog.setCancelable(true);
        dialog.show();

        // 这里是拿到dialog的最外层的View，设置背景色透明
        android.view.View v = dialog.getWindow().findViewById(R.id.design_bottom_sheet);
        v.setBackgroundResource(android.R.color.transparent);
    }
}
