// Stand-in for the Baidu autoupdate SDK (not served by any registry): update-check callback.
package com.baidu.autoupdatesdk;

public interface CheckUpdateCallback {
    /** info == null means there is no update. */
    void onCheckUpdate(AppUpdateInfo info, DownloadedUpdate downloaded);
}
