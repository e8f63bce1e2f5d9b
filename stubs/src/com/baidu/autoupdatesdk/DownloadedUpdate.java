// Stand-in for the Baidu autoupdate SDK (not served by any registry): a downloaded update (never produced).
package com.baidu.autoupdatesdk;

public class DownloadedUpdate {
    private final String path;

    DownloadedUpdate(String path) {
        this.path = path;
    }

    /** Path of the downloaded package. */
    public String getPath() {
        return path;
    }
}
