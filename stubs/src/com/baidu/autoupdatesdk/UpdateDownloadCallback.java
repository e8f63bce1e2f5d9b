// Stand-in for the Baidu autoupdate SDK (not served by any registry): download progress callback.
package com.baidu.autoupdatesdk;

public interface UpdateDownloadCallback {
    /** Download started. */
    void onStart();

    /** Download progress. */
    void onProgress(int percent, long downloaded, long total);

    /** Download finished; the argument is the downloaded file's path. */
    void onDownloadComplete(String path);

    /** Download failed. */
    void onFail(Throwable throwable, String msg);

    /** Download stopped. */
    void onStop();
}
