// Part of the backend stand-in (see StubServer): tasks, daily sign-in, share templates and show orders.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class TaskApi {
    /** The tasks, in the shape Model/TaskDetail reads: 1 sign-in, 2-4 shares, 5 show code, 6 invite. */
    static final JSONArray TASKS = new JSONArray();
    static final String IMAGES = "https://www.shop.example/images/";

    static {
        try {
            task(1, "每日签到", "每天签到领积分", 5);
            task(2, "分享到朋友圈", "分享到微信朋友圈领积分", 10);
            task(3, "分享到QQ空间", "分享到QQ空间领积分", 10);
            task(4, "分享到微博", "分享到新浪微博领积分", 10);
            task(5, "推荐晒单", "填写晒单码领积分", 20);
            task(6, "邀请好友", "邀请好友注册领积分", 50);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void task(int id, String name, String description, int integral) throws Exception {
        TASKS.put(new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("thumb", IMAGES + "task_" + id + ".png").put("integral", "" + integral));
    }

    static JSONObject taskById(int id) throws Exception {
        for (int i = 0; i < TASKS.length(); i++) {
            if (TASKS.getJSONObject(i).getInt("id") == id) {
                return TASKS.getJSONObject(i);
            }
        }
        throw new StubServer.ApiError(404, "任务不存在");
    }

    static String today() {
        return LocalDate.now().toString();
    }

    /** A member's done tasks ({id, date, integral}) in Store.list(member, "tasks"). */
    static boolean doneToday(JSONObject member, int id) throws Exception {
        JSONArray done = Store.list(member, "tasks");
        for (int i = 0; i < done.length(); i++) {
            JSONObject entry = done.getJSONObject(i);
            if (entry.getInt("id") == id && entry.getString("date").equals(today())) {
                return true;
            }
        }
        return false;
    }

    /** {integral, counts} of a member's task entries, for one task and today or all days. */
    static JSONObject progress(JSONObject member, int id, boolean todayOnly) throws Exception {
        int integral = 0;
        int counts = 0;
        JSONArray done = Store.list(member, "tasks");
        for (int i = 0; i < done.length(); i++) {
            JSONObject entry = done.getJSONObject(i);
            if (entry.getInt("id") == id && (!todayOnly || entry.getString("date").equals(today()))) {
                integral += entry.getInt("integral");
                counts++;
            }
        }
        return new JSONObject().put("integral", "" + integral).put("counts", "" + counts);
    }

    /** Adds a task's points once: to the member, its task entries and its points log. */
    static int execute(JSONObject member, int id, String sn) throws Exception {
        JSONObject task = taskById(id);
        int points = task.getInt("integral");
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        if (id == 5) {
            if (!sn.matches("[0-9]{16,20}")) {
                throw new StubServer.ApiError(400, "晒单码格式不正确");
            }
            for (JSONObject other : Store.members) {
                JSONArray shows = Store.list(other, "show");
                for (int i = 0; i < shows.length(); i++) {
                    if (shows.getJSONObject(i).getString("sn").equals(sn)) {
                        throw new StubServer.ApiError(400, "晒单码已使用");
                    }
                }
            }
            JSONObject order = new JSONObject();
            JSONArray orders = Store.list(member, "orders");
            for (int i = 0; i < orders.length(); i++) {
                if (sn.equals(orders.getJSONObject(i).optString("sn"))) {
                    order = orders.getJSONObject(i);
                }
            }
            insert(Store.list(member, "show"), new JSONObject().put("id", "" + (Store.list(member, "show").length() + 1))
                    .put("sn", sn).put("stats", 0).put("title", order.optString("product_name"))
                    .put("thumb", order.optString("product_thumb")).put("integral", "" + points)
                    .put("amount", order.optString("rebate", "0.00"))
                    .put("payment_amount", order.optString("payment_amount", "0.00")).put("created_at", now));
        } else if (doneToday(member, id)) {
            throw new StubServer.ApiError(400, id == 1 ? "今天已经签到过了" : "今天已经完成该任务");
        }
        if (id == 1) {
            String last = member.optString("last_sign_time");
            boolean streak = last.length() >= 10 && last.substring(0, 10).equals(LocalDate.now().minusDays(1).toString());
            member.put("sign_days", streak ? member.optInt("sign_days") + 1 : 1);
            member.put("is_sign", true);
            member.put("last_sign_time", now);
        }
        member.put("integral", "" + (Integer.parseInt(member.optString("integral", "0")) + points));
        insert(Store.list(member, "tasks"), new JSONObject().put("id", id).put("date", today()).put("integral", points));
        JSONArray log = Store.list(member, "integral");
        insert(log, new JSONObject().put("id", log.length() + 1).put("task", task.getString("name"))
                .put("type", "任务").put("created_at", now).put("integral", "" + points));
        return points;
    }

    static void insert(JSONArray list, JSONObject entry) throws Exception {
        for (int i = list.length(); i > 0; i--) {
            list.put(i, list.get(i - 1));
        }
        list.put(0, entry);
    }

    /** The points paid, under data and (where the Ad tab reads them) directly under result. */
    static Object executeRoute(StubServer.Request request) throws Exception {
        JSONObject member = request.requireMember();
        synchronized (Store.class) {
            String points = "" + execute(member, request.intParam("id", 0), request.param("sn"));
            StubServer.Result result = new StubServer.Result(new JSONObject().put("integral", points), 1);
            result.beside.put("integral", points);
            return result;
        }
    }

    static void register() {
        StubServer.route("GET /v3/tasks/tasks", request -> {
            JSONObject member = request.member();
            JSONArray tasks = new JSONArray();
            for (int i = 0; i < TASKS.length(); i++) {
                JSONObject task = new JSONObject(TASKS.getJSONObject(i).toString());
                tasks.put(task.put("is_done", member != null && doneToday(member, task.getInt("id"))));
            }
            return StubServer.page(request, tasks);
        });
        // Share templates by platform: 1 Weibo, 2 WeChat Moments, 3 QZone (a web page each, type 2).
        StubServer.route("GET /v3/share/template", request -> {
            JSONObject member = request.member();
            String url = "https://www.shop.example/invite" + (member == null ? "" : "?code=" + member.optString("invite_code"));
            JSONArray templates = new JSONArray();
            for (int id = 1; id <= 3; id++) {
                JSONObject data = new JSONObject().put("id", id).put("type", 2).put("title", "领券购物拿返利")
                        .put("content", "领券购物拿返利").put("url", url).put("thumb", IMAGES + "share.png");
                templates.put(new JSONObject().put("id", id).put("description", new JSONObject().put("data", data)));
            }
            return templates;
        });
        StubServer.route("GET /v4/tasks/execute", TaskApi::executeRoute);
        StubServer.route("POST /v4/tasks/execute", TaskApi::executeRoute);
        StubServer.route("GET /v3/tasks/execute", TaskApi::executeRoute);
        // One task's state: today's (task_today: all members), totals, and the member's own, with streak.
        StubServer.route("GET /v3/tasks/detail", request -> {
            JSONObject member = request.requireMember();
            int id = request.intParam("id", 0);
            JSONObject detail = new JSONObject(taskById(id).toString());
            int todayIntegral = 0, todayCounts = 0, totalIntegral = 0, totalCounts = 0;
            synchronized (Store.class) {
                for (JSONObject other : Store.members) {
                    JSONObject today = progress(other, id, true);
                    JSONObject total = progress(other, id, false);
                    todayIntegral += today.getInt("integral");
                    todayCounts += today.getInt("counts");
                    totalIntegral += total.getInt("integral");
                    totalCounts += total.getInt("counts");
                }
                String last = member.optString("last_sign_time");
                boolean current = last.startsWith(today()) || last.startsWith(LocalDate.now().minusDays(1).toString());
                return detail.put("is_done", doneToday(member, id)).put("days", "" + (current ? member.optInt("sign_days") : 0))
                        .put("task_today", new JSONObject().put("integral", "" + todayIntegral).put("counts", "" + todayCounts))
                        .put("task_total", new JSONObject().put("integral", "" + totalIntegral).put("counts", "" + totalCounts))
                        .put("member_task_today", progress(member, id, true))
                        .put("member_task_total", progress(member, id, false));
            }
        });
        // Members who did the task, most points first (Model/InviteStats: total points, counts).
        StubServer.route("GET /v3/tasks/ranking", request -> {
            int id = request.intParam("id", 0);
            java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            synchronized (Store.class) {
                for (JSONObject other : Store.members) {
                    JSONObject total = progress(other, id, false);
                    if (total.getInt("counts") > 0) {
                        rows.add(new JSONObject().put("nickname", other.optString("nickname")).put("avatar", other.optString("avatar"))
                                .put("total", total.getString("integral")).put("counts", total.getString("counts")));
                    }
                }
            }
            rows.sort((a, b) -> b.optInt("total") != a.optInt("total") ? b.optInt("total") - a.optInt("total") : b.optInt("counts") - a.optInt("counts"));
            return new JSONArray(rows.subList(0, Math.min(50, rows.size())));
        });
        StubServer.route("GET /v3/memberorder/myOrder", request ->
                StubServer.page(request, Store.list(request.requireMember(), "show")));
        // The show orders of the members this member introduced, newest first.
        StubServer.route("GET /v3/memberorder/friends", request -> {
            JSONObject member = request.requireMember();
            java.util.List<JSONObject> rows = new java.util.ArrayList<>();
            synchronized (Store.class) {
                for (JSONObject other : Store.members) {
                    if (other.optString("introducer").equals(member.optString("invite_code"))) {
                        JSONArray shows = Store.list(other, "show");
                        for (int i = 0; i < shows.length(); i++) {
                            rows.add(shows.getJSONObject(i));
                        }
                    }
                }
            }
            rows.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            return StubServer.page(request, new JSONArray(rows));
        });
    }
}
