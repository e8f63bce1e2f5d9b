// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): one sign-in/sharing platform.
package cn.sharesdk.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_WEBPAGE = 4;

    /** What is to be shared; the stand-in only holds it. */
    public static class ShareParams {
        private int shareType;
        private String title;
        private String titleUrl;
        private String text;
        private String url;
        private String imageUrl;
        private String imagePath;
        private Bitmap imageData;

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform() {
    }

    /** The platform's name, as in its NAME constant. */
    protected abstract String getName();

    /** The platform's numeric id. */
    public abstract int getId();

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return db.isFilled();
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The argument is ignored here, unlike ShareSDK, where true turns off sign-in through the
     * platform's own app and uses web authorization instead.
     */
    public void SSOSetting(boolean disableSso) {
    }

    /**
     * Signs in and fetches the user's own profile (account == null). Completes only when a test
     * put an account for this platform with ShareSDK.putAccount; otherwise reports cancel.
     */
    public void showUser(String account) {
        // No platform is contacted and the account argument is ignored, so the same put profile
        // comes back for any user asked about; ShareSDK fetches the profile from the platform and
        // can report onError, which is never called here.
        final ShareSDK.Account put = ShareSDK.accountFor(getName());
        final PlatformActionListener l = listener;
        if (put == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) {
                        l.onCancel(Platform.this, ACTION_USER_INFOR);
                    }
                }
            });
            return;
        }
        db.fill(put);
        final HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("id", put.userId);
        result.put("nickname", put.userName);
        result.put("icon", put.userIcon);
        if (put.userGender != null) {
            result.put("gender", put.userGender);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(Platform.this, ACTION_USER_INFOR, result);
                }
            }
        });
    }

    /** Sharing always reports complete to the listener. */
    public void share(ShareParams params) {
        final PlatformActionListener l = listener;
        post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
