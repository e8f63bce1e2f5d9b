/*
 * Keeps one static progress dialog with a 10-second timeout. show closes any previous dialog,
 * starts the timer and builds a centred, non-cancelable dialog. It does not display it, so callers
 * call show() on the result.
 */
package com.bellerio.fangsgou.Common.HR;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;

import com.bellerio.fangsgou.R;

public class ProgressDialog2 extends Dialog {

    private static ProgressDialog2 instance = null;

    private Context context = null;
    public ProgressDialog2(Context context, int resId) {
        super(context, resId);
    }

    /**
     * Runs 10,000 ms with 1,000 ms ticks that do nothing; when it finishes it dismisses whatever
     * dialog is current.
     */
    static CountDownTimer timer = new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
        }
        public void onFinish() {
            if (instance != null) {
                instance.dismiss();
            }
        }
    };

    public static ProgressDialog2 show(Context context) {
        dismissProgress();
        timer.start();
        instance = new ProgressDialog2(context, R.style.HRProgressDialog);
        instance.setContentView(R.layout.dialog_progress);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        instance.setCancelable(false);

        return instance;
    }

    /**
     * Cancels the timer only when a dialog exists, and keeps the instance reference after
     * dismissal.
     */
    public static void dismissProgress() {
        if (instance != null) {
            instance.dismiss();
            timer.cancel();
        }
    }
}
