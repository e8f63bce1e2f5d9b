// Stand-in for the Baidu autoupdate SDK (not served by any registry): reports that there is no update.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b {
    private b() {
    }

    /** Checks for an update: always tells the callback there is none (null info, null patch). */
    public static void a(Context context, final c callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(null, null);
            }
        });
    }

    /** Downloads an update: there is nothing to download, so the callback is told it failed. */
    public static void a(Context context, AppUpdateInfo info, final d callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(new IllegalStateException("no update available"), "no update available");
            }
        });
    }

    /** Installs a downloaded package: there never is one, so nothing happens. */
    public static void a(Context context, String path) {
    }
}
