/*
 * Holds one task-log entry: id, task name, type, creation time and points, copied from a JSON
 * object by parseJson.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONObject;

/**
 * 任务日志
 */

public class TaskLog {
    private int id;
    private String task;
    private String createdAt;
    private String integral;
    private String type;

    /**
     * id starts at 0 and the text fields empty, matching what parseJson leaves for missing keys.
     */
    public TaskLog() {
        id = 0;
        task = "";
        type = "";
        createdAt = "";
        integral = "";
    }

    public String getTask() {
        return task;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTask(String task) {
        this.task = task;
    }


    /**
     * Only id is numeric, through optInt; type and integral stay as text, so point values are not
     * parsed into numbers here and created_at maps to createdAt.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optInt("id"));
        setTask(jo.optString("task"));
        setType(jo.optString("type"));
        setCreatedAt(jo.optString("created_at"));
        setIntegral(jo.optString("integral"));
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

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }
}
