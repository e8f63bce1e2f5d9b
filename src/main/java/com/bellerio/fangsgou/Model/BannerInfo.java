/*
 * Describes one banner entry: display fields (title, image, link), an integer type, and references
 * to an activity and a product, all filled from a JSON object by parseJson. Numbers come from
 * optInt and text from optString, so absent keys leave 0 or empty text instead of throwing.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 广告类
 */

public class BannerInfo {
    private int id;
    private String title;
    private String thumb;
    private String url;
    private int type;
    private String regimentation;
    private int activityId;
    private String productId;

    /**
     * These defaults match what parseJson writes for absent keys: 0 for the integers and empty
     * text for the strings.
     */
    public BannerInfo() {
        id = 0;
        title = "";
        thumb = "";
        url = "";
        type = 0;
        regimentation = "";
        activityId = 0;
        productId = "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * optInt also accepts numeric strings, so "3" and 3 both give type 3, while a non-numeric
     * value such as "abc" gives 0; product_id is read as text even though activity_id is read as
     * an int.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setTitle(jo.optString("title"));
        setThumb(jo.optString("thumb"));
        setUrl(jo.optString("url"));
        setType(jo.optInt("type"));
        setRegimentation(jo.optString("regimentation"));
        setActivityId(jo.optInt("activity_id"));
        setProductId(jo.optString("product_id"));
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRegimentation() {
        return regimentation;
    }

    public void setRegimentation(String regimentation) {
        this.regimentation = regimentation;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
