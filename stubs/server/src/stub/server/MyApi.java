// Part of the backend stand-in (see StubServer): a member's announcements, points log and exchange, rebate orders.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyApi {
    static void register() {
        // The member's announcements, newest first; the app marks a row unread when is_read is 1.
        StubServer.route("GET /v3/announce/lists", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                JSONArray announcements = Store.list(member, "announce");
                if (announcements.length() == 0) {
                    seed(member, announcements);
                }
                return StubServer.page(request, announcements);
            }
        });

        // One announcement of the member's; asking for it records it as read.
        StubServer.route("GET /v3/announce/detail", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                JSONObject announcement = byId(Store.list(member, "announce"), request.intParam("id", 0));
                if (announcement == null) {
                    throw new StubServer.ApiError(404, "消息不存在");
                }
                announcement.put("is_read", 0);
                return announcement;
            }
        });

        // The points log (task points, exchanges), newest first.
        StubServer.route("GET /v3/integral/record", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                return StubServer.page(request, Store.list(member, "integral"));
            }
        });

        // Exchanges whole points, 100 at least, for balance at 100 points to 1.00.
        StubServer.route("POST /v3/integral/exchange", request -> {
            JSONObject member = request.requireMember();
            int integral;
            try {
                integral = Integer.parseInt(request.param("integral").trim());
            } catch (NumberFormatException e) {
                throw new StubServer.ApiError(400, "兑换积分必须为整数");
            }
            if (integral < 100) {
                throw new StubServer.ApiError(400, "每次兑换必须大于100积分");
            }
            synchronized (Store.class) {
                int held = Integer.parseInt(member.optString("integral", "0"));
                if (integral > held) {
                    throw new StubServer.ApiError(400, "积分不足");
                }
                BigDecimal amount = BigDecimal.valueOf(integral).movePointLeft(2).setScale(2);
                BigDecimal balance = new BigDecimal(member.optString("balance", "0")).add(amount).setScale(2);
                member.put("integral", String.valueOf(held - integral));
                member.put("balance", balance.toPlainString());
                String now = now();
                JSONArray log = Store.list(member, "integral");
                TaskApi.insert(log, new JSONObject()
                        .put("id", log.length() + 1)
                        .put("task", "0")
                        .put("type", "兑换")
                        .put("integral", "-" + integral)
                        .put("created_at", now));
                JSONArray records = Store.list(member, "withdraw");
                TaskApi.insert(records, new JSONObject()
                        .put("id", records.length() + 1)
                        .put("stats", "已到账")
                        .put("type", "积分转余额")
                        .put("balance", amount.toPlainString())
                        .put("alipay", "")
                        .put("updated_at", now));
                return member;
            }
        });

        // The member's rebate orders of one stats value (0: all), newest first.
        StubServer.route("GET /v3/orders/record", request -> {
            JSONObject member = request.requireMember();
            int stats = request.intParam("stats", 0);
            synchronized (Store.class) {
                JSONArray orders = Store.list(member, "orders");
                JSONArray matching = new JSONArray();
                for (int i = 0; i < orders.length(); i++) {
                    if (stats == 0 || orders.getJSONObject(i).optInt("stats") == stats) {
                        matching.put(orders.get(i));
                    }
                }
                return StubServer.page(request, matching);
            }
        });
    }

    /** A member's first announcements, all unread. */
    private static void seed(JSONObject member, JSONArray announcements) throws Exception {
        String[][] texts = {
                {"欢迎加入", "亲爱的" + member.optString("nickname") + "，欢迎加入！您的邀请码是" + member.optString("invite_code") + "，邀请好友注册即可获得奖励。"},
                {"返利到账说明", "订单确认收货并结算后，返利将转入您的余额，可在我的收益中查看。"},
                {"积分兑换说明", "积分满100即可兑换余额，每100积分兑换1元。"},
        };
        String now = now();
        for (int i = texts.length - 1; i >= 0; i--) {
            TaskApi.insert(announcements, new JSONObject()
                    .put("id", announcements.length() + 1)
                    .put("title", texts[i][0])
                    .put("content", texts[i][1])
                    .put("updated_at", now)
                    .put("is_read", 1));
        }
    }

    private static JSONObject byId(JSONArray list, int id) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optInt("id") == id) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
