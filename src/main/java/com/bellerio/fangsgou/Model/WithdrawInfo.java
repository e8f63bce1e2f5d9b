/*
 * Describes one withdrawal record: amount, status, type, update time and payout account, all as
 * text apart from the integer id, copied from a JSON object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 提现类
 */

public class WithdrawInfo {
    private int id;
    private String balance;
    /**
     * Status is held as text, so callers must compare it as a string, not a number.
     */
    private String stats;
    private String updatedAt;
    private String type;
    private String alipay;

    /**
     * id starts at 0 and every text field empty, so getters return non-null values before parsing.
     */
    public WithdrawInfo() {
        id = 0;
        balance = "";
        alipay = "";
        stats = "";
        type = "";
        updatedAt = "";
    }

    public String getStats() {
        return stats;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStats(String stats) {
        this.stats = stats;
    }

    /**
     * Only id goes through optInt and falls back to 0; the other five keys are read with
     * optString, so updated_at arrives as raw text in updatedAt and missing keys give empty text.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setStats(jo.optString("stats"));
        setType(jo.optString("type"));
        setUpdatedAt(jo.optString("updated_at"));
        setBalance(jo.optString("balance"));
        setAlipay(jo.optString("alipay"));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getAlipay() {
        return alipay;
    }

    public void setAlipay(String alipay) {
        this.alipay = alipay;
    }
}
