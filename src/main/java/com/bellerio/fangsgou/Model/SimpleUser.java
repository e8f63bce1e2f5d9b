/*
 * Holds a minimal user entry, an integer type and a nickname, filled from a JSON object by
 * parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 简易被邀请者类
 */

public class SimpleUser {
    private int type;
    private String nickname;

    public SimpleUser() {
        type = 0;
        nickname = "";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * A missing type gives 0 and a missing nickname empty text.
     */
    public void parseJson(JSONObject jo) {
        setType(jo.optInt("type"));
        setNickname(jo.optString("nickname"));
    }
}
