// Part of the backend stand-in (see StubServer): the early-rise challenge and its Alipay orders.
// One challenge a day: a member pays its stake (1, 2, 5 or 10 yuan) on one day to join the next
// day's challenge and punches in once on that day; when the day is over, the stakes of those who
// did not punch are shared among those who did, in proportion to their stakes.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ChallengeApi {
    private static int lastRecordId;
    private static int lastOrderId;

    /**
     * A member's challenge orders ({txid, amount, type, paid, order_str, created_at}) live in
     * Store.list(member, "challenge/orders"), its challenges ({id, date, amount, txid, punched,
     * punch_time, created_at}, one per day joined, newest first) in Store.list(member, "challenge").
     * Alipay tells the backend of a paid order at the notify_url of its payment string (the Alipay
     * stand-in does so when it answers paid); a paid order joins the challenge of the day after.
     */
    static JSONObject member(StubServer.Request request) throws Exception {
        return request.requireMember();
    }

    /** The member's challenge of one day, or null. */
    static JSONObject challenge(JSONObject member, String date) throws Exception {
        int index = DetailApi.indexOf(Store.list(member, "challenge"), "date", date);
        return index < 0 ? null : Store.list(member, "challenge").getJSONObject(index);
    }

    /** Every member's challenge of one day. */
    static List<JSONObject> ofDay(String date) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject other : Store.members) {
            JSONObject one = challenge(other, date);
            if (one != null) {
                all.add(one);
            }
        }
        return all;
    }

    /** What a challenge earned: its stake and its share of the failed stakes, once its day is over. */
    static BigDecimal earned(JSONObject challenge) throws Exception {
        if (!challenge.getBoolean("punched") || challenge.getString("date").compareTo(LocalDate.now().toString()) >= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal won = BigDecimal.ZERO;
        BigDecimal lost = BigDecimal.ZERO;
        for (JSONObject one : ofDay(challenge.getString("date"))) {
            BigDecimal stake = ProfitApi.amount(one.getString("amount"));
            if (one.getBoolean("punched")) {
                won = won.add(stake);
            } else {
                lost = lost.add(stake);
            }
        }
        BigDecimal stake = ProfitApi.amount(challenge.getString("amount"));
        return stake.add(lost.multiply(stake).divide(won, 2, RoundingMode.DOWN));
    }

    /** One challenge in Model/EarningRecord's shape; days: the punched days in a row up to it. */
    static JSONObject record(JSONObject member, JSONObject challenge) throws Exception {
        String date = challenge.getString("date");
        int days = 0;
        for (LocalDate day = LocalDate.parse(date); ; day = day.minusDays(1)) {
            JSONObject one = challenge(member, day.toString());
            if (one == null || !one.getBoolean("punched")) {
                break;
            }
            days++;
        }
        String today = LocalDate.now().toString();
        String stats = challenge.getBoolean("punched") ? "挑战成功"
                : date.compareTo(today) > 0 ? "已报名" : date.equals(today) ? "待打卡" : "挑战失败";
        return new JSONObject().put("id", challenge.getInt("id")).put("stats", stats)
                .put("amount", challenge.getString("amount")).put("earn_amount", ProfitApi.money(earned(challenge)))
                .put("days", "" + days).put("created_at", challenge.getString("created_at"));
    }

    static void register() {
        // Today's challenge: the stakes and the number of its members, those who punched and
        // those who did not (yet); the member's state in it and in tomorrow's; the seconds until
        // tomorrow, when the sign-up for the challenge after it opens.
        StubServer.route("GET /v3/challenge/infos", request -> {
            synchronized (Store.class) {
                JSONObject member = member(request);
                String today = LocalDate.now().toString();
                BigDecimal total = BigDecimal.ZERO;
                int punched = 0;
                List<JSONObject> all = ofDay(today);
                for (JSONObject one : all) {
                    total = total.add(ProfitApi.amount(one.getString("amount")));
                    punched += one.getBoolean("punched") ? 1 : 0;
                }
                JSONObject mine = challenge(member, today);
                LocalDateTime now = LocalDateTime.now();
                return new JSONObject().put("amount_total", ProfitApi.money(total)).put("join_users", "" + all.size())
                        .put("success_count", "" + punched).put("fail_count", "" + (all.size() - punched))
                        .put("next_time", Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay()).getSeconds())
                        .put("is_signup", challenge(member, LocalDate.now().plusDays(1).toString()) != null)
                        .put("is_join", mine != null).put("is_punch", mine != null && mine.getBoolean("punched"));
            }
        });

        // Punching in: only a member in today's challenge, once.
        StubServer.route("PUT /v3/challenge/punch", request -> {
            synchronized (Store.class) {
                JSONObject mine = challenge(member(request), LocalDate.now().toString());
                if (mine == null) {
                    throw new StubServer.ApiError(400, "您没有参加今天的挑战");
                }
                if (mine.getBoolean("punched")) {
                    throw new StubServer.ApiError(400, "今天已经打过卡了");
                }
                return mine.put("punched", true).put("punch_time", DetailApi.now());
            }
        });

        // The member's totals: stakes paid, earnings, days joined and days punched.
        StubServer.route("GET /v3/challenge/myRecord", request -> {
            synchronized (Store.class) {
                JSONObject member = member(request);
                JSONArray challenges = Store.list(member, "challenge");
                BigDecimal paid = BigDecimal.ZERO;
                BigDecimal earned = BigDecimal.ZERO;
                int punched = 0;
                for (int i = 0; i < challenges.length(); i++) {
                    JSONObject one = challenges.getJSONObject(i);
                    paid = paid.add(ProfitApi.amount(one.getString("amount")));
                    earned = earned.add(earned(one));
                    punched += one.getBoolean("punched") ? 1 : 0;
                }
                return new JSONObject().put("pay_amount", ProfitApi.money(paid)).put("earn_amount", ProfitApi.money(earned))
                        .put("join_times", "" + challenges.length()).put("success_times", "" + punched);
            }
        });

        // The member's challenges, newest first, paged.
        StubServer.route("GET /v3/challenge/list", request -> {
            JSONArray records = new JSONArray();
            synchronized (Store.class) {
                JSONObject member = member(request);
                JSONArray challenges = Store.list(member, "challenge");
                for (int i = 0; i < challenges.length(); i++) {
                    records.put(record(member, challenges.getJSONObject(i)));
                }
            }
            return StubServer.page(request, records);
        });

        // A challenge order (type 2) for one of the stakes; one sign-up per challenge.
        StubServer.route("POST /v3/order/create", request -> {
            synchronized (Store.class) {
                JSONObject member = member(request);
                int amount = request.intParam("amount", 0);
                if (amount != 1 && amount != 2 && amount != 5 && amount != 10) {
                    throw new StubServer.ApiError(400, "请选择挑战金额");
                }
                if (challenge(member, LocalDate.now().plusDays(1).toString()) != null) {
                    throw new StubServer.ApiError(400, "您已报名下一期挑战");
                }
                JSONObject order = new JSONObject()
                        .put("txid", "CH" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (++lastOrderId))
                        .put("amount", ProfitApi.money(new BigDecimal(amount))).put("type", request.param("type"))
                        .put("paid", false).put("order_str", "").put("created_at", DetailApi.now());
                TaskApi.insert(Store.list(member, "challenge/orders"), order);
                return order;
            }
        });

        // Alipay's notice of a paid order.
        StubServer.route("POST /v3/order/notify", request -> {
            synchronized (Store.class) {
                for (JSONObject member : Store.members) {
                    JSONArray orders = Store.list(member, "challenge/orders");
                    int index = DetailApi.indexOf(orders, "txid", request.param("out_trade_no"));
                    if (index >= 0 && "TRADE_SUCCESS".equals(request.param("trade_status"))
                            && !orders.getJSONObject(index).getBoolean("paid")) {
                        JSONObject order = orders.getJSONObject(index).put("paid", true);
                        TaskApi.insert(Store.list(member, "challenge"), new JSONObject().put("id", ++lastRecordId)
                                .put("date", LocalDate.now().plusDays(1).toString()).put("amount", order.getString("amount"))
                                .put("txid", order.getString("txid")).put("punched", false).put("punch_time", "")
                                .put("created_at", DetailApi.now()));
                    }
                }
                return "success";
            }
        });

        // The payment string of one of the member's open orders, for Alipay (pay_type 1).
        StubServer.route("POST /v3/order/payout", request -> {
            synchronized (Store.class) {
                JSONObject member = member(request);
                JSONArray orders = Store.list(member, "challenge/orders");
                int index = DetailApi.indexOf(orders, "txid", request.param("txid"));
                if (index < 0) {
                    throw new StubServer.ApiError(404, "订单不存在");
                }
                JSONObject order = orders.getJSONObject(index);
                if (order.getBoolean("paid")) {
                    throw new StubServer.ApiError(400, "订单已支付");
                }
                // The string is unsigned and puts out_trade_no, total_amount and subject at the
                // top level. A real alipay.trade.app.pay string carries them inside biz_content,
                // together with app_id, timestamp and a sign.
                order.put("order_str", "method=alipay.trade.app.pay&out_trade_no=" + order.getString("txid")
                        + "&total_amount=" + order.getString("amount") + "&subject=早起挑战"
                        + "&notify_url=https://www.server.example/v3/order/notify");
                return new JSONObject().put("txid", order.getString("txid")).put("order_str", order.getString("order_str"));
            }
        });
    }
}
