// Stand-in for the Baidu autoupdate SDK (not served by any registry): download progress callback.
package com.baidu.autoupdatesdk;

public interface d {
    /** Download started. */
    void a();

    /** Download progress. */
    void a(int percent, long downloaded, long total);

    /** Download finished; the argument is the downloaded file's path. */
    void a(String path);

    /** Download failed. */
    void a(Throwable throwable, String msg);

    /** Download stopped. */
    void b();
}
