/*
 * Represents one earnings record with a status, principal and earned amounts, a day count and a
 * creation time, copied from a JSON object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 收益记录
 **/

public class EarningRecord {
    private int id;
    private String stats;
    private String amount;
    private String earnAmount;
    private String days;
    private String createdAt;

    /**
     * The id starts at 0 and every text field as empty text, which is also what parseJson leaves
     * for missing keys.
     */
    public EarningRecord() {
        id = 0;
        stats = "";
        amount = "";
        earnAmount = "";
        days = "";
        createdAt = "";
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
     * stats is kept as text here, not as the integer used in ExchangeOrder, so comparisons must
     * use string equality; id comes from optInt and falls back to 0 when missing or non-numeric.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setStats(jo.optString("stats"));
        setAmount(jo.optString("amount"));
        setEarnAmount(jo.optString("earn_amount"));
        setDays(jo.optString("days"));
        setCreatedAt(jo.optString("created_at"));
    }

    public String getEarnAmount() {
        return earnAmount;
    }

    public void setEarnAmount(String earnAmount) {
        this.earnAmount = earnAmount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
