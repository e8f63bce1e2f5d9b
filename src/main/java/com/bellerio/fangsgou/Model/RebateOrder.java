/*
 * Represents one rebate order: product name and image, integer status and channel, the rebate
 * amount, and creation and update times, copied from a JSON object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 返利订单
 */

public class RebateOrder {
    private int id;
    private String productName;
    /**
     * Integer status from optInt; 0 by default and when the key is missing or non-numeric.
     */
    private int stats;
    private String createdAt;
    private String rebate;
    private String updatedAt;
    private String productThumb;
    /**
     * Channel number, also from optInt with the same 0 fallback.
     */
    private int channel;

    /**
     * Integers start at 0 and all text fields empty, so getters never see null before parsing
     * unless a setter stores one.
     */
    public RebateOrder() {
        id = 0;
        productName = "";
        stats = 0;
        rebate = "";
        updatedAt = "";
        createdAt = "";
        productThumb = "";
        channel = 0;
    }

    public String getProductName() {
        return productName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * product_name, product_thumb, created_at and updated_at map to camelCase fields; rebate is
     * read as text with optString, so the amount is never parsed into a number here.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setProductName(jo.optString("product_name"));
        setProductThumb(jo.optString("product_thumb"));
        setStats(jo.optInt("stats"));
        setChannel(jo.optInt("channel"));
        setCreatedAt(jo.optString("created_at"));
        setUpdatedAt(jo.optString("updated_at"));
        setRebate(jo.optString("rebate"));
    }

    public String getProductThumb() {
        return productThumb;
    }

    public void setProductThumb(String productThumb) {
        this.productThumb = productThumb;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getRebate() {
        return rebate;
    }

    public void setRebate(String rebate) {
        this.rebate = rebate;
    }

    public int getStats() {
        return stats;
    }

    public void setStats(int stats) {
        this.stats = stats;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }
}
