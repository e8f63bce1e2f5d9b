// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): the SinaWeibo platform.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 1;
    }
}
