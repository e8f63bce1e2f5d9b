/*
 * Holds one article's id, title, thumbnail and link as text, filled in one step from a JSON object
 * by parseJson and read back through the getters.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 文章模型
 */

public class ArticleInfo {

    private String id;
    private String title;
    private String thumb;
    private String url;

    /**
     * Every field starts as empty text, so the getters return "" rather than null until parseJson
     * or a setter replaces them.
     */
    public ArticleInfo() {
        id = "";
        title = "";
        thumb = "";
        url = "";
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * optString gives empty text for any absent key, so a partial object still leaves each field
     * non-null; values already stored are overwritten.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optString("id"));
        setTitle(jo.optString("title"));
        setThumb(jo.optString("thumb"));
        setUrl(jo.optString("url"));
    }

    public String getThumb() {
        return thumb;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
