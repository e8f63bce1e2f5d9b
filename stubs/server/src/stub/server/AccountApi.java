// Part of the backend stand-in (see StubServer): member edits, bound third-party accounts, upload
// tokens and the Qiniu form-upload service with the files it keeps.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AccountApi {
    /** Where uploaded files are served (the upload host, stubs/hosts). */
    static final String FILES = "https://upload.example/files/";
    private static final byte[] UPLOAD_SECRET = "stand-in upload secret".getBytes(StandardCharsets.UTF_8);
    /** Uploaded files by key: content type and bytes. */
    static final Map<String, StubServer.Raw> files = new HashMap<>();

    static void register() {
        // Edits the fields sent; the Alipay account needs the code sent to the member's mobile.
        StubServer.route("PUT /v3/member/*/edit", request -> {
            JSONObject member = ownMember(request);
            if (request.params.containsKey("alipay")) {
                LoginApi.checkCode(member.optString("mobile"), "alipay", request.param("verification"));
                member.put("alipay", request.param("alipay"));
            }
            if (request.params.containsKey("nickname")) {
                member.put("nickname", request.param("nickname"));
            }
            if (request.params.containsKey("sex")) {
                member.put("sex", request.intParam("sex", 0));
            }
            if (request.params.containsKey("birth")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setLenient(false);
                try {
                    member.put("birth", format.format(format.parse(request.param("birth"))));
                } catch (java.text.ParseException e) {
                    throw new StubServer.ApiError(400, "日期格式不正确");
                }
            }
            if (request.params.containsKey("avatar")) {
                String avatar = request.param("avatar");
                if (!avatar.startsWith("http")) {
                    if (!files.containsKey(avatar)) {
                        throw new StubServer.ApiError(404, "文件不存在");
                    }
                    avatar = FILES + avatar;
                }
                member.put("avatar", avatar);
            }
            if (request.params.containsKey("is_push")) {
                member.put("is_push", request.intParam("is_push", 1));
            }
            if (request.params.containsKey("alias")) {
                member.put("alias", request.param("alias"));
            }
            return member;
        });

        // Binds a mobile to a member who logged in through a third party.
        StubServer.route("PUT /v3/oauth/*/bind_member", request -> {
            JSONObject member = ownMember(request);
            String mobile = request.param("mobile");
            LoginApi.checkCode(mobile, "bindoauth", request.param("verification"));
            synchronized (Store.class) {
                JSONObject holder = Store.memberBy("mobile", mobile);
                if (holder != null && holder != member) {
                    throw new StubServer.ApiError(400, "该手机号已绑定其他帐号");
                }
                member.put("mobile", mobile);
            }
            return member;
        });

        StubServer.route("GET /v3/oauth/accounts", request -> {
            JSONObject member = request.requireMember();
            JSONArray data = new JSONArray();
            JSONArray accounts = Store.list(member, "oauth");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                data.put(new JSONObject().put("type", account.getInt("type")).put("nickname", account.getString("nickname")));
            }
            return data;
        });

        StubServer.route("PUT /v3/oauth/*/bind_oauth", request -> {
            JSONObject member = ownMember(request);
            int type = request.intParam("type", 0);
            String openId = request.param("open_id");
            if (openId.length() == 0 || type < 1 || type > 4) {
                throw new StubServer.ApiError(400, "授权信息有误");
            }
            synchronized (Store.class) {
                JSONObject holder = LoginApi.memberByOauth(type, openId);
                if (holder != null && holder != member) {
                    throw new StubServer.ApiError(400, "该帐号已绑定其他用户");
                }
                bind(member, type, openId, request.param("nickname"), request.param("avatar"));
            }
            return null;
        });

        StubServer.route("DELETE /v3/oauth/unbindOauth/*", request -> {
            JSONObject member = request.requireMember();
            int type = Integer.parseInt(request.pathArgs.get(0));
            synchronized (Store.class) {
                JSONArray accounts = Store.list(member, "oauth");
                for (int i = 0; i < accounts.length(); i++) {
                    if (accounts.getJSONObject(i).getInt("type") == type) {
                        accounts.remove(i);
                        return null;
                    }
                }
            }
            throw new StubServer.ApiError(404, "未绑定该帐号");
        });

        // A Qiniu upload token for one key: accessKey:sign:policy, the policy naming the key and a deadline.
        StubServer.route("GET /v3/common/token", request -> {
            request.requireMember();
            JSONObject policy = new JSONObject()
                    .put("scope", "uploads:" + request.param("key"))
                    .put("deadline", System.currentTimeMillis() / 1000 + 3600);
            String encoded = Base64.getUrlEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
            String token = "stand-in:" + sign(encoded) + ":" + encoded;
            JSONObject answer = new JSONObject().put("errno", 0).put("errmsg", "")
                    .put("result", new JSONObject().put("uptoken", token));
            return new StubServer.Raw("application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        });

        // Qiniu form upload (multipart: token, key, file): keeps the file and answers key and hash.
        StubServer.route("POST ", request -> {
            Map<String, String> fields = new HashMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            Map<String, String> types = new HashMap<>();
            readMultipart(request, fields, parts, types);
            String key = fields.get("key");
            // Only the signature and policy parts of the token are checked, against one fixed
            // secret. The access-key part is ignored in this stub, unlike Qiniu, which picks the
            // secret key by that access key and rejects an unknown one.
            String[] token = String.valueOf(fields.get("token")).split(":");
            JSONObject policy = token.length == 3 && sign(token[2]).equals(token[1])
                    ? new JSONObject(new String(Base64.getUrlDecoder().decode(token[2]), StandardCharsets.UTF_8)) : null;
            if (policy == null || policy.getLong("deadline") < System.currentTimeMillis() / 1000) {
                return qiniu(401, new JSONObject().put("error", "bad token"));
            }
            // The scope must be exactly "uploads:" plus the key, so a token scoped to the bucket
            // alone gets 403 here. Qiniu accepts a bucket-only scope for any new key.
            if (key == null || !policy.getString("scope").equals("uploads:" + key) || parts.get("file") == null) {
                return qiniu(403, new JSONObject().put("error", "key doesn't match with scope"));
            }
            byte[] bytes = parts.get("file");
            synchronized (files) {
                files.put(key, new StubServer.Raw(types.get("file"), bytes));
            }
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(bytes);
            // The hash is always 0x16 followed by the SHA-1 of the whole file. Qiniu's etag takes
            // this form only for files of at most 4 MB; for larger files it uses a 0x96 prefix and
            // hashes the SHA-1s of the 4 MB blocks.
            byte[] etag = new byte[21];
            etag[0] = 0x16;
            System.arraycopy(sha1, 0, etag, 1, 20);
            return qiniu(200, new JSONObject().put("key", key).put("hash", Base64.getUrlEncoder().encodeToString(etag)));
        });

        StubServer.route("GET /files/*", request -> {
            synchronized (files) {
                StubServer.Raw file = files.get(String.join("/", request.pathArgs));
                if (file == null) {
                    return new StubServer.Raw(404, "text/plain", new byte[0]);
                }
                return file;
            }
        });
    }

    /** The member of the token, who must be the one the path's uuid names. */
    private static JSONObject ownMember(StubServer.Request request) {
        JSONObject member = request.requireMember();
        if (!member.optString("uuid").equals(request.pathArgs.get(0))) {
            throw new StubServer.ApiError(403, "无权操作");
        }
        return member;
    }

    /** Binds a third-party account to the member, replacing one of the same type. */
    static void bind(JSONObject member, int type, String openId, String nickname, String avatar) throws Exception {
        synchronized (Store.class) {
            JSONArray accounts = Store.list(member, "oauth");
            for (int i = accounts.length() - 1; i >= 0; i--) {
                if (accounts.getJSONObject(i).getInt("type") == type) {
                    accounts.remove(i);
                }
            }
            JSONObject account = new JSONObject().put("type", type).put("open_id", openId)
                    .put("nickname", nickname).put("avatar", avatar);
            for (int i = accounts.length(); i > 0; i--) {
                accounts.put(i, accounts.get(i - 1));
            }
            accounts.put(0, account);
        }
    }

    private static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(UPLOAD_SECRET, "HmacSHA1"));
        return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private static StubServer.Raw qiniu(int status, JSONObject answer) {
        return new StubServer.Raw(status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Splits a multipart/form-data body into text fields and file parts (with their content types). */
    private static void readMultipart(StubServer.Request request, Map<String, String> fields,
            Map<String, byte[]> parts, Map<String, String> types) {
        int at = request.contentType.indexOf("boundary=");
        if (at < 0) {
            throw new StubServer.ApiError(400, "not a multipart upload");
        }
        String boundary = "--" + request.contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 maps each byte to one char and back, so file bytes survive the split.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                types.put(name.group(1), type.find() ? type.group(1) : "application/octet-stream");
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
