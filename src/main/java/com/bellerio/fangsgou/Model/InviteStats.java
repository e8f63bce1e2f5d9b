/*
 * Holds invite totals for one user (a total, a count, avatar and nickname) plus a rank position,
 * with the four text values copied from a JSON object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 邀请统计
 */

public class InviteStats {
    private String total;
    private String counts;
    private String avatar;
    private String nickname;
    /**
     * rank is the only int here and is not read from JSON.
     */
    private int rank;

    /**
     * Text fields start empty and rank at 0.
     */
    public InviteStats() {
        total = "";
        counts = "";
        rank = 0;
        avatar = "";
        nickname = "";
    }

    public String getTotal() {
        return total;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    /**
     * Reads total, counts, nickname and avatar; rank is not among the keys, so after parsing it
     * still holds 0 or whatever setRank last stored.
     */
    public void parseJson(JSONObject jo) {
        setTotal(jo.optString("total"));
        setCounts(jo.optString("counts"));
        setNickname(jo.optString("nickname"));
        setAvatar(jo.optString("avatar"));
    }

    public String getCounts() {
        return counts;
    }

    public void setCounts(String counts) {
        this.counts = counts;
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

    public int getRank() {
        return rank;
    }
}
