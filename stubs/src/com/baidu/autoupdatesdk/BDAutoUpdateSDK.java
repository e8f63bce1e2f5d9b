// Stand-in for the Baidu autoupdate SDK (not served by any registry): reports that there is no update.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {
    private BDAutoUpdateSDK() {
    }

    /** Checks for an update: always tells the callback there is none (null info, null patch). */
    public static void checkUpdate(Context context, final CheckUpdateCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCheckUpdate(null, null);
            }
        });
    }

    /** Downloads an update: there is nothing to download, so the callback is told it failed. */
    public static void downloadUpdate(Context context, AppUpdateInfo info, final UpdateDownloadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFail(new IllegalStateException("no update available"), "no update available");
            }
        });
    }

    /** Installs a downloaded package: there never is one, so nothing happens. */
    public static void installUpdate(Context context, String path) {
    }
}
