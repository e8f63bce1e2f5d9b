/*
 * Carries one message (id, title, body, last update time and a read flag) filled from a JSON
 * object by parseJson; it is Serializable, and all fields are ints or Strings, so default
 * serialization can write it whole.
 */
package com.bellerio.fangsgou.Model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 消息体对像
 */

public class MessageInfo implements Serializable {
    private int id;
    private String title;
    private String content;
    private String updatedAt;
    /**
     * Read flag stored as an int from optInt, so only a number or numeric string sets it; anything
     * else, including a missing key, yields 0.
     */
    private int isRead;

    /**
     * Defaults are 0 for id and isRead and empty text for the rest.
     */
    public MessageInfo() {
        id = 0;
        title = "";
        content = "";
        updatedAt = "";
        isRead = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * updated_at and is_read map to updatedAt and isRead; each missing key gives 0 or empty text.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setTitle(jo.optString("title"));
        setContent(jo.optString("content"));
        setUpdatedAt(jo.optString("updated_at"));
        setIsRead(jo.optInt("is_read"));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
