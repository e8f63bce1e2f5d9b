// Part of the backend stand-in (see StubServer): exhibitions (the coupon screen's buttons) and a member's favourites and browse history.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExhibitionApi {
    /** Exhibitions in the shape Model/ArticleInfo reads, plus their type; answered newest (highest id) first. */
    static final JSONArray EXHIBITIONS = new JSONArray();

    static {
        try {
            String[] titles = {"今日上新", "品牌特卖", "淘宝精选", "天猫精选", "9块9包邮", "京东精选", "超值爆款", "领券攻略"};
            for (int i = 0; i < titles.length; i++) {
                EXHIBITIONS.put(new JSONObject().put("id", "" + (i + 1)).put("type", 1).put("title", titles[i])
                        .put("thumb", "https://www.shop.example/images/exhibition_" + (i + 1) + ".png")
                        .put("url", "https://www.shop.example/exhibition/" + (i + 1)));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void register() {
        // The exhibitions of one type, highest id first, paged.
        StubServer.route("GET /v3/exhibition/list", request -> {
            JSONArray list = new JSONArray();
            for (int i = EXHIBITIONS.length() - 1; i >= 0; i--) {
                if (EXHIBITIONS.getJSONObject(i).optString("type").equals(request.param("type"))) {
                    list.put(EXHIBITIONS.getJSONObject(i));
                }
            }
            return StubServer.page(request, list);
        });

        // A member's interests by type: 1 favourites, 2 browse history, newest first, paged.
        // Entries live in Store.list(member, "interest/" + type): goods in the shape Model/GoodsInfo
        // reads (its "id" is the goods id) plus "interest_id", the entry's own id (the collect_id
        // that /v3/interest/del takes).
        StubServer.route("GET /v3/interest/interest", request -> {
            JSONObject member = Store.memberBy("uuid", request.param("uuid"));
            if (member == null || member != request.member()) {
                throw new StubServer.ApiError(401, "请先登录");
            }
            synchronized (Store.class) {
                return StubServer.page(request, Store.list(member, "interest/" + request.param("type")));
            }
        });
    }
}
