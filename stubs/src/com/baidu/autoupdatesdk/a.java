// Stand-in for the Baidu autoupdate SDK (not served by any registry): a downloaded patch (never produced).
package com.baidu.autoupdatesdk;

public class a {
    private final String path;

    a(String path) {
        this.path = path;
    }

    /** Path of the downloaded package. */
    public String a() {
        return path;
    }
}
