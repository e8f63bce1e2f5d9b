// Part of the backend stand-in (see StubServer): the goods catalogue (stubs/server/goods.json),
// its lists by position, category and keywords, banners, ad tiles, topics and the visible-range log.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GoodsApi {
    private static JSONObject catalogue;

    /** Visible ranges the lists reported (/v3/product/display), oldest first. */
    public static final List<JSONObject> displays = new ArrayList<>();

    private static synchronized JSONObject catalogue() {
        if (catalogue == null) {
            try {
                byte[] bytes = Files.readAllBytes(new File(StubServer.DIR, "server/goods.json").toPath());
                catalogue = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return catalogue;
    }

    private static List<JSONObject> copies(String kind) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = catalogue().optJSONArray(kind);
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(new JSONObject(array.getJSONObject(i).toString()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    /** Every goods item, in catalogue order (each a copy, in the shape GoodsInfo.parseJson reads). */
    public static List<JSONObject> all() {
        return copies("goods");
    }

    /** The goods item with this id (a copy), or null. */
    public static JSONObject byId(int id) {
        for (JSONObject goods : all()) {
            if (goods.optInt("id") == id) {
                return goods;
            }
        }
        return null;
    }

    /** One page of goods, each marked with the page it was served on (the app reports it back). */
    private static StubServer.Result goodsPage(StubServer.Request request, List<JSONObject> goods) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject item : goods) {
            array.put(item);
        }
        StubServer.Result result = StubServer.page(request, array);
        JSONArray data = (JSONArray) result.data;
        for (int i = 0; i < data.length(); i++) {
            data.getJSONObject(i).put("page", Math.max(1, request.intParam("page", 1)));
        }
        return result;
    }

    /** The entries of one kind placed at the requested position. */
    private static JSONArray byPosition(String kind, StubServer.Request request) {
        JSONArray list = new JSONArray();
        for (JSONObject item : copies(kind)) {
            if (item.optInt("position") == request.intParam("position", 0)) {
                list.put(item);
            }
        }
        return list;
    }

    static void register() {
        // Goods of one list (position), of one category tab (0 = all), matching every keyword.
        StubServer.route("GET /v3/product/products", request -> {
            int position = request.intParam("position", 0);
            int category = request.intParam("category", 0);
            String[] keywords = request.param("keywords").trim().split("\\s+");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject goods : all()) {
                if (position != 0 && goods.optInt("position") != position) {
                    continue;
                }
                if (category != 0 && goods.optInt("category") != category) {
                    continue;
                }
                boolean matches = true;
                for (String word : keywords) {
                    if (word.length() > 0 && !goods.optString("title").contains(word)
                            && !goods.optString("cname").contains(word)) {
                        matches = false;
                    }
                }
                if (matches) {
                    found.add(goods);
                }
            }
            return goodsPage(request, found);
        });

        // The range of goods a list showed when its scrolling stopped.
        StubServer.route("GET /v3/product/display", request -> {
            JSONObject display = new JSONObject();
            for (String name : new String[] {"position", "category", "start_page", "start_location", "end_page", "end_location"}) {
                display.put(name, request.intParam(name, 0));
            }
            JSONObject member = request.member();
            display.put("member_id", member == null ? 0 : member.optInt("id"));
            synchronized (displays) {
                displays.add(display);
            }
            return display;
        });

        // The banners of one screen (position 2 coupons, 3 rebate, 4 tasks).
        StubServer.route("GET /v3/banner/banners", request -> StubServer.page(request, byPosition("banners", request)));

        // The ad tiles below a banner (position 3 coupons, 4 rebate).
        StubServer.route("GET /v3/ad/tasks", request -> StubServer.page(request, byPosition("ads", request)));

        // A topic's goods, by topic id.
        StubServer.route("GET /v3/activity/activity", request -> {
            for (JSONObject activity : copies("activities")) {
                if (activity.optInt("id") == request.intParam("id", 0)) {
                    List<JSONObject> goods = new ArrayList<>();
                    JSONArray ids = activity.getJSONArray("goods");
                    for (int i = 0; i < ids.length(); i++) {
                        goods.add(byId(ids.getInt(i)));
                    }
                    return goodsPage(request, goods);
                }
            }
            throw new StubServer.ApiError(404, "活动不存在");
        });
    }
}
