// Part of the backend stand-in (see StubServer): SMS codes, log in by mobile or third-party account, log out.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

public class LoginApi {
    static void register() {
        // Issues a 6-digit code for the mobile and type (register, withdrawals, bindoauth, alipay, ...).
        StubServer.route("GET /v3/common/verify", request -> {
            String mobile = request.param("mobile");
            if (!mobile.matches("\\d{11}")) {
                throw new StubServer.ApiError(400, "请输入正确的手机号");
            }
            Store.issueCode(mobile, request.param("type"));
            return null;
        });

        // Mobile and SMS code: the member of that mobile, created on first login; a new member's
        // 12-character invite code names its introducer.
        StubServer.route("POST /v4/member/login", request -> {
            String mobile = request.param("mobile");
            checkCode(mobile, "register", request.param("verification"));
            synchronized (Store.class) {
                JSONObject member = Store.memberBy("mobile", mobile);
                if (member == null) {
                    member = newMember(mobile, mobile.substring(0, 3) + "****" + mobile.substring(7));
                    String introduce = request.param("introduce");
                    JSONObject introducer = introduce.length() == 12 ? Store.memberBy("invite_code", introduce) : null;
                    if (introducer != null) {
                        member.put("introducer", introduce);
                    }
                }
                loggedIn(member, request);
                return member;
            }
        });

        // Third-party login: the member bound to the open id of that type, created on first login.
        StubServer.route("POST /v4/oauth/oauth_login", request -> {
            int type = request.intParam("type", 0);
            String openId = request.param("open_id");
            if (openId.length() == 0 || type < 1 || type > 4) {
                throw new StubServer.ApiError(400, "授权信息有误");
            }
            synchronized (Store.class) {
                JSONObject member = memberByOauth(type, openId);
                if (member == null) {
                    member = newMember("", request.param("nickname"));
                    member.put("avatar", request.param("avatar"));
                    member.put("sex", request.intParam("sex", 0));
                    AccountApi.bind(member, type, openId, request.param("nickname"), request.param("avatar"));
                }
                loggedIn(member, request);
                return member;
            }
        });

        // The token stops working; the next login hands out a new one.
        StubServer.route("POST /v3/member/logout", request -> {
            JSONObject member = request.requireMember();
            member.put("auth", "Bearer " + UUID.randomUUID().toString().replace("-", ""));
            return null;
        });
    }

    /** Refuses a code that is not the last one issued for the mobile and type. */
    static void checkCode(String mobile, String type, String code) {
        String issued = Store.smsCode(mobile, type);
        if (issued == null || !issued.equals(code)) {
            throw new StubServer.ApiError(400, "验证码错误");
        }
    }

    static JSONObject memberByOauth(int type, String openId) throws Exception {
        synchronized (Store.class) {
            for (JSONObject member : Store.members) {
                JSONArray accounts = Store.list(member, "oauth");
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    if (account.getInt("type") == type && account.getString("open_id").equals(openId)) {
                        return member;
                    }
                }
            }
        }
        return null;
    }

    private static JSONObject newMember(String mobile, String nickname) throws Exception {
        JSONObject member = Store.newMember(mobile, nickname);
        member.put("birth", "1990-01-01");
        return member;
    }

    private static void loggedIn(JSONObject member, StubServer.Request request) throws Exception {
        if (request.param("alias").length() > 0) {
            member.put("alias", request.param("alias"));
        }
        if (request.param("imei").length() > 0) {
            member.put("imei", request.param("imei"));
        }
    }
}
