// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): the QZone platform.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
    public static final String NAME = "QZone";

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 6;
    }
}
