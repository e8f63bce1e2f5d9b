// Part of the backend stand-in (see StubServer): the state it keeps in memory for one JVM.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
    /** Members, as the app's UserInfo.parseJson reads them, plus "token". */
    public static final List<JSONObject> members = new ArrayList<>();
    /** SMS codes issued, by mobile and type ("register", "withdrawals", ...). */
    public static final Map<String, String> smsCodes = new HashMap<>();

    /** Per-member lists (favourites, history, orders, logs, ...), by member id and kind. */
    public static final Map<String, JSONArray> lists = new HashMap<>();

    /** A member's list of one kind, newest first by convention (callers insert at 0). */
    public static synchronized JSONArray list(JSONObject member, String kind) {
        String key = member.optInt("id") + "/" + kind;
        JSONArray list = lists.get(key);
        if (list == null) {
            list = new JSONArray();
            lists.put(key, list);
        }
        return list;
    }

    public static synchronized JSONObject memberByAuth(String auth) {
        if (auth == null || auth.length() == 0) {
            return null;
        }
        for (JSONObject member : members) {
            if (auth.equals(member.optString("auth"))) {
                return member;
            }
        }
        return null;
    }

    public static synchronized JSONObject memberBy(String field, String value) {
        for (JSONObject member : members) {
            if (value != null && value.length() > 0 && value.equals(member.optString(field))) {
                return member;
            }
        }
        return null;
    }

    /** A new member with a fresh uuid, token and 12-character invite code. */
    public static synchronized JSONObject newMember(String mobile, String nickname) throws Exception {
        JSONObject member = new JSONObject();
        member.put("id", members.size() + 1);
        member.put("uuid", UUID.randomUUID().toString());
        member.put("auth", "Bearer " + UUID.randomUUID().toString().replace("-", ""));
        member.put("mobile", mobile);
        member.put("nickname", nickname);
        member.put("invite_code", String.format("FG%010d", members.size() + 1));
        member.put("avatar", "");
        member.put("alipay", "");
        member.put("introducer", "");
        member.put("sex", 0);
        member.put("level", 0);
        member.put("integral", "0");
        member.put("balance", "0.00");
        member.put("total_balance", "0.00");
        member.put("payment_total", "0.00");
        member.put("is_push", 1);
        member.put("is_vip", false);
        member.put("is_sign", false);
        member.put("sign_days", 0);
        members.add(member);
        return member;
    }

    /** Issues a 6-digit code for a mobile and type; tests read it back with smsCode. */
    public static synchronized String issueCode(String mobile, String type) {
        String code = String.format("%06d", (int) (Math.random() * 1000000));
        smsCodes.put(mobile + "/" + type, code);
        return code;
    }

    public static synchronized String smsCode(String mobile, String type) {
        return smsCodes.get(mobile + "/" + type);
    }
}
