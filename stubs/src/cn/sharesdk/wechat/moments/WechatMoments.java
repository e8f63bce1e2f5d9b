// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): the WechatMoments platform.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 7;
    }
}
