// Part of the backend stand-in (see StubServer): members.
package stub.server;

import org.json.JSONObject;

public class MemberApi {
    static void register() {
        // The member by uuid, answered only to its own token.
        StubServer.route("GET /v3/member/info", request -> {
            JSONObject member = Store.memberBy("uuid", request.param("uuid"));
            if (member == null || member != request.member()) {
                throw new StubServer.ApiError(404, "用户不存在");
            }
            return member;
        });
    }
}
