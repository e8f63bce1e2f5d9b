// Stand-in for the ShareSDK sign-in and sharing SDK (not served by any registry): holds the signed-in account.
package cn.sharesdk.framework;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformDb {
    private String userId;
    private String userName;
    private String userIcon;
    private String userGender;

    void fill(ShareSDK.Account account) {
        userId = account.userId;
        userName = account.userName;
        userIcon = account.userIcon;
        userGender = account.userGender;
    }

    void clear() {
        userId = null;
        userName = null;
        userIcon = null;
        userGender = null;
    }

    boolean isFilled() {
        return userId != null;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    /** "m", "f" or null when unknown. */
    public String getUserGender() {
        return userGender;
    }

    /** The held values as a JSON object string. */
    public String exportData() {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("userID", userId);
            data.putOpt("nickname", userName);
            data.putOpt("icon", userIcon);
            data.putOpt("gender", userGender);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data.toString();
    }
}
