// Stand-in for the Baidu autoupdate SDK (not served by any registry): details of an available update (never produced).
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
    private final String versionName;
    private final String changeLog;
    private final long size;

    AppUpdateInfo(String versionName, String changeLog, long size) {
        this.versionName = versionName;
        this.changeLog = changeLog;
        this.size = size;
    }

    /** Version name. */
    public String getVersionName() {
        return versionName;
    }

    /** Change log. */
    public String getChangeLog() {
        return changeLog;
    }

    /** Package size in bytes. */
    public long getSize() {
        return size;
    }
}
