// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): platform registry and test accounts.
package cn.sharesdk.framework;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {
    static final class Account {
        final String userId;
        final String userName;
        final String userIcon;
        final String userGender;

        Account(String userId, String userName, String userIcon, String userGender) {
            this.userId = userId;
            this.userName = userName;
            this.userIcon = userIcon;
            this.userGender = userGender;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<String, Account>();
    private static final Map<String, Platform> PLATFORMS = new HashMap<String, Platform>();

    private ShareSDK() {
    }

    /**
     * Only these five names give a platform here; any other name gives null, including those of
     * the other platforms ShareSDK supports.
     */
    public static synchronized Platform getPlatform(String name) {
        Platform platform = PLATFORMS.get(name);
        if (platform == null) {
            if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else if (QZone.NAME.equals(name)) {
                platform = new QZone();
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments();
            } else {
                return null;
            }
            PLATFORMS.put(name, platform);
        }
        return platform;
    }

    /** Test hook: the account that signing in on platform {@code platformName} will yield. */
    public static synchronized void putAccount(String platformName, String userId, String userName, String userIcon) {
        putAccount(platformName, userId, userName, userIcon, null);
    }

    /** Test hook: as above, with a gender ("m", "f" or null). */
    public static synchronized void putAccount(String platformName, String userId, String userName, String userIcon,
            String userGender) {
        ACCOUNTS.put(platformName, new Account(userId, userName, userIcon, userGender));
    }

    /** Test hook: forgets all put accounts and all signed-in sessions. */
    public static synchronized void resetForTest() {
        ACCOUNTS.clear();
        for (Platform platform : PLATFORMS.values()) {
            platform.getDb().clear();
            platform.setPlatformActionListener(null);
        }
    }

    static synchronized Account accountFor(String platformName) {
        return ACCOUNTS.get(platformName);
    }
}
