/*
 * Holds one notice: id, title, content, link, image and an integer type, all filled from a JSON
 * object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 通知类
 */

public class NoticeInfo {
    private int id;
    private String title;
    private String thumb;
    private String url;
    private String content;
    /**
     * Integer type from optInt; 0 when absent or non-numeric, the same as the constructor default.
     */
    private int type;

    /**
     * Defaults of 0 and empty text mean every getter returns a non-null value before parsing.
     */
    public NoticeInfo() {
        id = 0;
        title = "";
        thumb = "";
        url = "";
        content = "";
        type = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Reads six keys; id and type use optInt, the rest optString, so missing keys never throw and
     * simply leave 0 or empty text.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setTitle(jo.optString("title"));
        setContent(jo.optString("content"));
        setUrl(jo.optString("url"));
        setThumb(jo.optString("thumb"));
        setType(jo.optInt("type"));
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb() {
        return thumb;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public int getType() {
        return type;
    }
}
