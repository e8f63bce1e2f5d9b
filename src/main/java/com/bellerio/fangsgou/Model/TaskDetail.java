/*
 * Holds a task's descriptive fields and counters plus up to four nested progress snapshots, each
 * an integral/counts pair. parseJson fills the flat fields through optString, optInt and
 * optBoolean, then for each of task_today, task_total, member_task_today and member_task_total
 * re-parses the value as its own JSONObject and wraps it in an inner TaskProgress. Progress fields
 * stay null when their key is absent, so callers of getTaskToday and getMemberTaskTotal must check
 * for null. A nested value that is present but not a JSON object makes parseJson throw
 * JSONException after the flat fields and any earlier progress objects have been set.
 */
package com.bellerio.fangsgou.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到任务详情
 */

public class TaskDetail {
    private int id;
    private String name;
    private String description;
    private String thumb;
    private String integral;
    private String exceedIntegral;
    private String integralTotal;
    private String count;
    private String days;
    /**
     * Taken from is_done with optBoolean, which gives false when the key is missing or not a
     * boolean.
     */
    private boolean done;
    /**
     * Read from exceed_days with optInt; 0 when absent or non-numeric.
     */
    private int exceedDays;

    /**
     * The four progress fields are not set by the constructor, so they stay null until parseJson
     * finds a matching non-empty key or a setter assigns them.
     */
    private TaskProgress taskToday;
    private TaskProgress taskTotal;
    private TaskProgress memberTaskToday;
    private TaskProgress memberTaskTotal;

    public TaskDetail() {
        id = 0;
        name = "";
        description = "";
        thumb = "";
        integral = "";
        exceedIntegral = "";
        integralTotal = "";
        count = "";
        days = "";
        done = false;
        exceedDays = 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTaskToday(TaskProgress taskToday) {
        this.taskToday = taskToday;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void setTaskTotal(TaskProgress taskTotal) {
        this.taskTotal = taskTotal;
    }

    public void setExceedDays(int exceedDays) {
        this.exceedDays = exceedDays;
    }

    public void setMemberTaskToday(TaskProgress memberTaskToday) {
        this.memberTaskToday = memberTaskToday;
    }

    public void setMemberTaskTotal(TaskProgress memberTaskTotal) {
        this.memberTaskTotal = memberTaskTotal;
    }

    /**
     * The only source of JSONException is the nested re-parsing; the opt methods used for the flat
     * keys do not throw for missing or mismatched values.
     */
    public void parseJson(JSONObject jo) throws JSONException {
        setId(jo.optInt("id"));
        setName(jo.optString("name"));
        setDescription(jo.optString("description"));
        setThumb(jo.optString("thumb"));
        setIntegral(jo.optString("integral"));
        setExceedIntegral(jo.optString("exceed_integral"));
        setIntegralTotal(jo.optString("integral_total"));
        setCount(jo.optString("count"));
        setDays(jo.optString("days"));
        setDone(jo.optBoolean("is_done"));
        setExceedDays(jo.optInt("exceed_days"));

        // optString returns the nested object's JSON text, or empty text when the key is absent,
        // so the check skips missing progress and leaves taskToday as it was: null on a new
        // object, or the earlier value on a reused one.
        if (jo.optString("task_today") != null && !jo.optString("task_today").equals("")) {
            // Re-parsing the text builds a new JSONObject; if the value was, say, the number 5,
            // the text "5" is not an object and the constructor throws JSONException.
            JSONObject today = new JSONObject(jo.optString("task_today"));
            TaskProgress progress = new TaskProgress();
            // Inside the nested object, missing integral or counts become empty text, so an empty
            // {} still yields a TaskProgress with both fields "".
            progress.setIntegral(today.optString("integral"));
            progress.setCounts(today.optString("counts"));
            setTaskToday(progress);
        }
        // Same pattern for the overall total; a failure here happens after taskToday has already
        // been stored.
        if (jo.optString("task_total") != null && !jo.optString("task_total").equals("")) {
            JSONObject total = new JSONObject(jo.optString("task_total"));
            TaskProgress progress = new TaskProgress();
            progress.setIntegral(total.optString("integral"));
            progress.setCounts(total.optString("counts"));
            setTaskTotal(progress);
        }
        // Same pattern for the member's daily progress.
        if (jo.optString("member_task_today") != null && !jo.optString("member_task_today").equals("")) {
            JSONObject memberToday = new JSONObject(jo.optString("member_task_today"));
            TaskProgress progress = new TaskProgress();
            progress.setIntegral(memberToday.optString("integral"));
            progress.setCounts(memberToday.optString("counts"));
            setMemberTaskToday(progress);
        }
        // Same pattern for the member's overall progress, the last step of parsing.
        if (jo.optString("member_task_total") != null && !jo.optString("member_task_total").equals("")) {
            JSONObject memberTotal = new JSONObject(jo.optString("member_task_total"));
            TaskProgress progress = new TaskProgress();
            progress.setIntegral(memberTotal.optString("integral"));
            progress.setCounts(memberTotal.optString("counts"));
            setMemberTaskTotal(progress);
        }
    }

    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumb() {
        return thumb;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    public String getIntegral() {
        return integral;
    }

    public String getDays() {
        return days;
    }

    public void setExceedIntegral(String exceedIntegral) {
        this.exceedIntegral = exceedIntegral;
    }

    public boolean isDone() {
        return done;
    }

    public void setIntegralTotal(String integralTotal) {
        this.integralTotal = integralTotal;
    }

    public TaskProgress getTaskToday() {
        return taskToday;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public TaskProgress getMemberTaskTotal() {
        return memberTaskTotal;
    }

    public void setDays(String days) {
        this.days = days;
    }

    /**
     * Non-static inner class, so each instance is bound to an enclosing TaskDetail and code
     * outside must create one as detail.new TaskProgress(); its two fields start null, unlike the
     * outer class's empty-text defaults.
     */
    public class TaskProgress {
        private String integral;
        private String counts;

        public String getIntegral() {
            return integral;
        }

        public void setIntegral(String integral) {
            this.integral = integral;
        }

        public String getCounts() {
            return counts;
        }

        public void setCounts(String counts) {
            this.counts = counts;
        }
    }
}
