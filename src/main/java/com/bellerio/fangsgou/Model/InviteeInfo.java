/*
 * Describes one invited user: avatar, nickname, an integer level, the invite time and the
 * inviter's nickname, filled from a JSON object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 被邀请者信息
 */

public class InviteeInfo {
    private String avatar;
    private String nickname;
    /**
     * Integer level from optInt; 0 both by default and when the key is missing or non-numeric.
     */
    private int level;
    private String invitedTime;
    private String preNickname;

    /**
     * Empty text and 0 defaults keep getters from returning null before parseJson runs.
     */
    public InviteeInfo() {
        avatar = "";
        nickname = "";
        level = 0;
        invitedTime = "";
        preNickname = "";
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getInvitedTime() {
        return invitedTime;
    }

    public void setInvitedTime(String invitedTime) {
        this.invitedTime = invitedTime;
    }

    public String getPreNickname() {
        return preNickname;
    }

    public void setPreNickname(String preNickname) {
        this.preNickname = preNickname;
    }

    /**
     * level comes from optInt, giving 0 when absent; invited_time and pre_nickname map to
     * invitedTime and preNickname and stay as raw text.
     */
    public void parseJson(JSONObject jo) {
        setAvatar(jo.optString("avatar"));
        setNickname(jo.optString("nickname"));
        setLevel(jo.optInt("level"));
        setInvitedTime(jo.optString("invited_time"));
        setPreNickname(jo.optString("pre_nickname"));
    }
}
