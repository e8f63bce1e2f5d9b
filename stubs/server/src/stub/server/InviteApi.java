// Part of the backend stand-in (see StubServer): a member's referrals (the members it introduced,
// level 1, and those they introduced, level 2) and their figures.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class InviteApi {
    /** The member's friends of level 1 and 2, each stamped with created_at when it had none. */
    static List<List<JSONObject>> levels(JSONObject member) throws Exception {
        List<JSONObject> me = new ArrayList<>();
        me.add(member);
        List<List<JSONObject>> levels = new ArrayList<>();
        levels.add(ProfitApi.introducedBy(me));
        levels.add(ProfitApi.introducedBy(levels.get(0)));
        for (List<JSONObject> level : levels) {
            for (JSONObject friend : level) {
                if (friend.optString("created_at").length() == 0) {
                    friend.put("created_at", DetailApi.now());
                }
            }
        }
        return levels;
    }

    static void register() {
        // The figures of the member's ordinary (not VIP) friends: the profit they brought (the
        // rebates of their rebated orders), how many there are of each level and how many joined
        // yesterday; beside them the same figures of the VIP friends.
        StubServer.route("GET /v3/member/referralsCount", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                List<List<JSONObject>> levels = levels(member);
                String yesterday = LocalDate.now().minusDays(1).toString();
                JSONObject counts = ProfitApi.vipProfit(member);
                BigDecimal profit = BigDecimal.ZERO;
                for (int level = 0; level < 2; level++) {
                    int total = 0;
                    int joinedYesterday = 0;
                    for (JSONObject friend : levels.get(level)) {
                        if (friend.optBoolean("is_vip")) {
                            continue;
                        }
                        total++;
                        if (friend.optString("created_at").startsWith(yesterday)) {
                            joinedYesterday++;
                        }
                        profit = profit.add(ProfitApi.rebated(friend, null));
                    }
                    counts.put("lv" + (level + 1) + "_total", "" + total).put("lv" + (level + 1) + "_yesterday", "" + joinedYesterday);
                }
                return counts.put("profit", ProfitApi.money(profit));
            }
        });

        // The member's friends of one level (1 or 2) and VIP state (is_vip 0 or 1), newest first,
        // paged, in Model/InviteeInfo's shape (pre_nickname: the level-1 friend who introduced a
        // level-2 one).
        StubServer.route("GET /v3/member/referrals", request -> {
            JSONObject member = request.requireMember();
            int level = request.intParam("level", 1);
            if (level != 1 && level != 2) {
                throw new StubServer.ApiError(400, "好友级别不正确");
            }
            boolean vip = request.intParam("is_vip", 0) == 1;
            List<JSONObject> rows = new ArrayList<>();
            synchronized (Store.class) {
                for (JSONObject friend : levels(member).get(level - 1)) {
                    if (friend.optBoolean("is_vip") != vip) {
                        continue;
                    }
                    JSONObject introducer = Store.memberBy("invite_code", friend.optString("introducer"));
                    rows.add(new JSONObject().put("id", friend.optInt("id")).put("avatar", friend.optString("avatar"))
                            .put("nickname", friend.optString("nickname")).put("level", level)
                            .put("invited_time", friend.optString("created_at"))
                            .put("pre_nickname", level == 2 ? introducer.optString("nickname") : ""));
                }
            }
            rows.sort((a, b) -> a.optString("invited_time").equals(b.optString("invited_time"))
                    ? b.optInt("id") - a.optInt("id") : b.optString("invited_time").compareTo(a.optString("invited_time")));
            return StubServer.page(request, new JSONArray(rows));
        });
    }
}
