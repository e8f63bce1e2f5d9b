// Stand-in for the Alibaba Baichuan (Taobao) login SDK (not served by any registry): signs in only with an account a test put.
package com.alibaba.baichuan.trade.biz.login;

import android.os.Handler;
import android.os.Looper;

public class AlibcLogin {
    /** The signed-in user; all fields are null while nobody is signed in. */
    public static class Session {
        public final String openId;
        public final String nick;
        public final String avatarUrl;

        Session(String openId, String nick, String avatarUrl) {
            this.openId = openId;
            this.nick = nick;
            this.avatarUrl = avatarUrl;
        }
    }

    private static final Session EMPTY = new Session(null, null, null);
    private static final AlibcLogin INSTANCE = new AlibcLogin();

    private static Session putAccount;
    private Session session;

    private AlibcLogin() {
    }

    public static AlibcLogin getInstance() {
        return INSTANCE;
    }

    /** Test hook: the account that the next showLogin(..) signs in with. */
    public static synchronized void putAccount(String openId, String nick, String avatarUrl) {
        putAccount = new Session(openId, nick, avatarUrl);
    }

    /** Test hook: forgets the put account and signs out. */
    public static synchronized void resetForTest() {
        putAccount = null;
        INSTANCE.session = null;
    }

    /** Completes only with an account a test put first; otherwise reports failure. */
    public void showLogin(final AlibcLoginCallback callback) {
        final boolean ok;
        synchronized (AlibcLogin.class) {
            ok = putAccount != null;
            if (ok) {
                session = putAccount;
            }
        }
        // No login page is shown: the outcome is settled at once from the put account, whereas
        // Baichuan opens the Taobao login screen and waits for the user.
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (ok) {
                    callback.onSuccess(0);
                } else {
                    callback.onFailure(-1, "no account");
                }
            }
        });
    }

    public boolean isLogin() {
        synchronized (AlibcLogin.class) {
            return session != null;
        }
    }

    public Session getSession() {
        synchronized (AlibcLogin.class) {
            return session != null ? session : EMPTY;
        }
    }

    public void logout(final AlibcLoginCallback callback) {
        synchronized (AlibcLogin.class) {
            session = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(0);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
