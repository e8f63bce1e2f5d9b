/*
 * Namespace for StatusBarView, a plain View with the code and XML-inflation constructors that adds
 * no drawing or measuring of its own.
 */
package com.bellerio.fangsgou.Common.HR;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HRStatusBar {

    public static class StatusBarView extends View {
        public StatusBarView(Context context) {
            super(context);
        }
        public StatusBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
