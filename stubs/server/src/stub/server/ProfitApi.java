// Part of the backend stand-in (see StubServer): earnings, withdrawals and the shopping bank.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ProfitApi {
    static BigDecimal amount(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The members whose introducer is one of the given invite codes. */
    static List<JSONObject> introducedBy(List<JSONObject> introducers) {
        List<JSONObject> friends = new ArrayList<>();
        for (JSONObject other : Store.members) {
            for (JSONObject introducer : introducers) {
                if (other.optString("introducer").length() > 0
                        && other.optString("introducer").equals(introducer.optString("invite_code"))) {
                    friends.add(other);
                }
            }
        }
        return friends;
    }

    /**
     * The VIP figures over a member's friends of level 1 (introduced by the member) and level 2
     * (introduced by a level-1 friend): the VIP friends of each level, those of them who joined
     * yesterday, and the profit they brought (the rebates of their rebated orders).
     */
    static JSONObject vipProfit(JSONObject member) throws Exception {
        List<JSONObject> me = new ArrayList<>();
        me.add(member);
        List<JSONObject> level1 = introducedBy(me);
        List<JSONObject> level2 = introducedBy(level1);
        String yesterday = LocalDate.now().minusDays(1).toString();
        int[] totals = new int[2];
        int[] yesterdays = new int[2];
        BigDecimal profit = BigDecimal.ZERO;
        for (int level = 0; level < 2; level++) {
            for (JSONObject friend : level == 0 ? level1 : level2) {
                if (!friend.optBoolean("is_vip")) {
                    continue;
                }
                totals[level]++;
                if (friend.optString("created_at").startsWith(yesterday)) {
                    yesterdays[level]++;
                }
                profit = profit.add(rebated(friend, null));
            }
        }
        return new JSONObject().put("vip_profit", money(profit))
                .put("vip1_total", "" + totals[0]).put("vip2_total", "" + totals[1])
                .put("vip1_yesterday", "" + yesterdays[0]).put("vip2_yesterday", "" + yesterdays[1]);
    }

    /**
     * The sum of the rebates of a member's rebated orders (stats 2), of one day when given. An
     * order keeps its rebate's date-time under rebated_at: its updated_at is the number the order
     * rows read ("0" before the rebate).
     */
    static BigDecimal rebated(JSONObject member, String day) throws Exception {
        BigDecimal sum = BigDecimal.ZERO;
        JSONArray orders = Store.list(member, "orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.optInt("stats") == 2 && (day == null || order.optString("rebated_at").startsWith(day))) {
                sum = sum.add(amount(order.optString("rebate")));
            }
        }
        return sum;
    }

    /**
     * The shopping bank: its profit is the rebates of the member's rebated orders, its payment
     * total the payment amounts of the orders not lost (stats 3).
     */
    static JSONObject bankProfit(JSONObject member) throws Exception {
        BigDecimal payment = BigDecimal.ZERO;
        JSONArray orders = Store.list(member, "orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).optInt("stats") != 3) {
                payment = payment.add(amount(orders.getJSONObject(i).optString("payment_amount")));
            }
        }
        return new JSONObject().put("profit_today", money(rebated(member, LocalDate.now().toString())))
                .put("profit_total", money(rebated(member, null))).put("payment_total", money(payment));
    }

    static int showOrders(List<JSONObject> members) {
        int count = 0;
        for (JSONObject other : members) {
            count += Store.list(other, "show").length();
        }
        return count;
    }

    static void register() {
        // The earnings screen: the VIP figures and the counts of what its rows open (friends' show
        // orders, challenge records, own show orders) and the bank's total profit.
        StubServer.route("GET /v3/member/profit", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                List<JSONObject> me = new ArrayList<>();
                me.add(member);
                return new JSONObject().put("vip_profit", vipProfit(member))
                        .put("friends_order", "" + showOrders(introducedBy(me)))
                        .put("challenge", "" + Store.list(member, "challenge").length())
                        .put("my_order", "" + showOrders(me))
                        .put("shopping_bank", bankProfit(member).getString("profit_total"));
            }
        });

        // A withdrawal to the bound Alipay account: checks the SMS code, the account and the
        // balance, takes the amount and logs a record in Model/WithdrawInfo's shape.
        StubServer.route("POST /v3/balance/cash", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                String code = Store.smsCode(member.optString("mobile"), "withdrawals");
                if (code == null || !code.equals(request.param("verification"))) {
                    throw new StubServer.ApiError(400, "验证码错误");
                }
                String alipay = member.optString("alipay");
                if (alipay.length() == 0 || alipay.equals("0")) {
                    throw new StubServer.ApiError(400, "请先绑定支付宝账户");
                }
                BigDecimal cash = amount(request.param("balance"));
                BigDecimal balance = amount(member.optString("balance"));
                if (cash.signum() <= 0) {
                    throw new StubServer.ApiError(400, "提现金额不正确");
                }
                if (cash.compareTo(balance) > 0) {
                    throw new StubServer.ApiError(400, "余额不足");
                }
                member.put("balance", money(balance.subtract(cash)));
                JSONArray records = Store.list(member, "withdraw");
                JSONObject record = new JSONObject().put("id", records.length() + 1).put("balance", money(cash))
                        .put("stats", "审核中").put("type", "支付宝提现").put("alipay", alipay)
                        .put("name", request.param("name"))
                        .put("updated_at", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
                TaskApi.insert(records, record);
                return record;
            }
        });

        StubServer.route("GET /v3/balance/record", request ->
                StubServer.page(request, Store.list(request.requireMember(), "withdraw")));

        StubServer.route("GET /v3/bank/profit", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                return bankProfit(member);
            }
        });

        // The bank's balance log in Model/BalanceLog's shape: one entry per rebated order.
        StubServer.route("GET /v3/bank/detail", request -> {
            JSONObject member = request.requireMember();
            JSONArray log = new JSONArray();
            synchronized (Store.class) {
                JSONArray orders = Store.list(member, "orders");
                for (int i = 0; i < orders.length(); i++) {
                    JSONObject order = orders.getJSONObject(i);
                    if (order.optInt("stats") == 2) {
                        log.put(new JSONObject().put("balance", money(amount(order.optString("rebate"))))
                                .put("type", "购物返利").put("created_at", order.optString("rebated_at")));
                    }
                }
            }
            return StubServer.page(request, log);
        });
    }
}
