// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): the Wechat platform.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 2;
    }
}
