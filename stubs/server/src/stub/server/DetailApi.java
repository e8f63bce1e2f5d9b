// Part of the backend stand-in (see StubServer): the goods detail with the member's favourite state,
// adding and removing favourites, and the paid orders the trade pages report.
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DetailApi {
    private static int lastInterestId;
    private static int lastOrderId;

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** The catalogue's goods item (a copy) with the id the app sends, or null. */
    static JSONObject catalogue(String id) {
        try {
            return GoodsApi.byId(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JSONObject goods(String id) {
        JSONObject goods = catalogue(id);
        if (goods == null) {
            throw new StubServer.ApiError(404, "商品不存在");
        }
        return goods;
    }

    /** The index of the entry whose field has this value, or -1. */
    static int indexOf(JSONArray list, String field, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString(field).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** A new interest entry: the goods item plus its own interest id, at the head of the list. */
    static JSONObject addInterest(JSONArray list, JSONObject goods) throws Exception {
        JSONObject entry = new JSONObject(goods.toString()).put("interest_id", ++lastInterestId);
        TaskApi.insert(list, entry);
        return entry;
    }

    static void register() {
        // The goods item with the member's favourite state (is_collect, collect_id: the favourite's
        // interest id); a member's view goes to the head of its browse history, once per item.
        StubServer.route("GET /v3/product/detail", request -> {
            JSONObject goods = goods(request.param("id"));
            JSONObject member = request.member();
            JSONObject detail = new JSONObject(goods.toString()).put("is_collect", 0).put("collect_id", 0);
            if (member != null) {
                synchronized (Store.class) {
                    JSONArray favourites = Store.list(member, "interest/1");
                    int favourite = indexOf(favourites, "id", goods.optString("id"));
                    if (favourite >= 0) {
                        detail.put("is_collect", 1).put("collect_id", favourites.getJSONObject(favourite).getInt("interest_id"));
                    }
                    JSONArray history = Store.list(member, "interest/2");
                    int seen = indexOf(history, "id", goods.optString("id"));
                    if (seen >= 0) {
                        history.remove(seen);
                    }
                    addInterest(history, goods);
                }
            }
            return detail;
        });

        // Adds the goods item to the member's favourites (once).
        StubServer.route("POST /v3/interest/create", request -> {
            JSONObject member = request.requireMember();
            JSONObject goods = goods(request.param("id"));
            synchronized (Store.class) {
                JSONArray favourites = Store.list(member, "interest/1");
                int favourite = indexOf(favourites, "id", goods.optString("id"));
                return favourite >= 0 ? favourites.getJSONObject(favourite) : addInterest(favourites, goods);
            }
        });

        // Removes one of the member's interests by its interest id.
        StubServer.route("DELETE /v3/interest/del/*", request -> {
            JSONObject member = request.requireMember();
            synchronized (Store.class) {
                for (String kind : new String[] {"interest/1", "interest/2"}) {
                    JSONArray list = Store.list(member, kind);
                    int index = indexOf(list, "interest_id", request.pathArgs.get(0));
                    if (index >= 0) {
                        return list.remove(index);
                    }
                }
            }
            throw new StubServer.ApiError(404, "收藏不存在");
        });

        // Paid trade orders (order numbers under sn, comma-separated) become the member's rebate
        // orders in Model/RebateOrder's shape, awaiting rebate (stats 1, updated_at "0" as the
        // order rows read it until the rebate); a number already recorded is not recorded twice.
        StubServer.route("POST /v3/orders/create", request -> {
            JSONObject member = request.requireMember();
            if (request.param("sn").length() == 0) {
                throw new StubServer.ApiError(400, "订单号不能为空");
            }
            // An item outside the catalogue (a page's own item id): the order is kept without its goods.
            JSONObject goods = catalogue(request.param("item_id"));
            goods = goods == null ? new JSONObject() : goods;
            JSONArray created = new JSONArray();
            synchronized (Store.class) {
                JSONArray orders = Store.list(member, "orders");
                for (String sn : request.param("sn").split(",")) {
                    if (sn.length() == 0 || indexOf(orders, "sn", sn) >= 0) {
                        continue;
                    }
                    String paid = ProfitApi.amount(goods.optString("qprice")).signum() > 0 ? goods.optString("qprice") : goods.optString("price");
                    JSONObject order = new JSONObject().put("id", ++lastOrderId).put("sn", sn)
                            .put("item_id", request.param("item_id")).put("open_id", request.param("open_id"))
                            .put("nickname", request.param("nickname"))
                            .put("product_name", goods.optString("title")).put("product_thumb", goods.optString("thumb"))
                            .put("channel", goods.optInt("channel"))
                            .put("payment_amount", ProfitApi.money(ProfitApi.amount(paid)))
                            .put("rebate", ProfitApi.money(ProfitApi.amount(goods.optString("fprice"))))
                            .put("stats", 1).put("created_at", now()).put("updated_at", "0");
                    TaskApi.insert(orders, order);
                    created.put(order);
                }
            }
            return created;
        });
    }
}
