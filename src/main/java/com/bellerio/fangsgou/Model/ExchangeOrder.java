/*
 * Models one exchange order: serial number, integer status, item title and image, and several
 * amounts, all copied from a JSON object by parseJson. Only stats is numeric; every other value,
 * including the id, is held as text.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 兑换订单
 */

public class ExchangeOrder {
    private String id;
    private String sn;
    /**
     * Integer status from the stats key; it is 0 by default and also when the key is missing or
     * not numeric, so 0 cannot be told apart from an absent value.
     */
    private int stats;
    private String title;
    private String thumb;
    private String amount;
    private String integral;
    private String paymentAmount;
    private String createdAt;


    /**
     * Text fields start empty and stats at 0, so getters return no null before parsing.
     */
    public ExchangeOrder() {
        id = "";
        sn = "";
        stats = 0;
        title = "";
        thumb = "";
        amount = "";
        integral = "";
        paymentAmount = "";
        createdAt = "";
    }

    public String getSn() {
        return sn;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStats(int stats) {
        this.stats = stats;
    }

    /**
     * id is read as text with optString, so a numeric id 42 becomes "42"; amount, integral and
     * payment_amount likewise stay strings, and payment_amount and created_at map to camelCase
     * fields.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optString("id"));
        setSn(jo.optString("sn"));
        setStats(jo.optInt("stats"));
        setTitle(jo.optString("title"));
        setThumb(jo.optString("thumb"));
        setIntegral(jo.optString("integral"));
        setAmount(jo.optString("amount"));
        setPaymentAmount(jo.optString("payment_amount"));
        setCreatedAt(jo.optString("created_at"));
    }

    public int getStats() {
        return stats;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
