/*
 * Keeps one balance-log entry: an amount, a type and a creation time, all kept as text and copied
 * from a JSON object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 余额日志
 */

public class BalanceLog {
    private String balance;
    private String type;
    private String createdAt;

    /**
     * Empty-string defaults keep the getters from returning null before any parsing.
     */
    public BalanceLog() {
        balance = "";
        type = "";
        createdAt = "";
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    /**
     * created_at maps to createdAt; absent keys become empty text, and balance is never turned
     * into a number here.
     */
    public void parseJson(JSONObject jo) {
        setBalance(jo.optString("balance"));
        setType(jo.optString("type"));
        setCreatedAt(jo.optString("created_at"));
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
