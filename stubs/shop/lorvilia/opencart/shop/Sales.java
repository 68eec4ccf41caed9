package lorvilia.opencart.shop;

import org.json.JSONArray;
import org.json.JSONObject;

/** The cart, the checkout steps and the orders they place. */
class Sales {
    static void register(final ShopServer shop) {
        // {product_id, quantity, option?} -> {error, message, total: "<items> item(s) - <amount>"}
        shop.json("addToCart", (session, request) -> {
            JSONObject product = shop.product(request.optString("product_id"));
            int quantity = request.optInt("quantity", 1);
            if (product == null || quantity < 1) {
                return ShopServer.reply("1", "Product not found!").put("total", total(shop, shop.cart(session)));
            }
            if (product.getInt("quantity") < quantity) {
                return ShopServer.reply("1", "Products marked *** are not available in the desired quantity or not in stock!")
                        .put("total", total(shop, shop.cart(session)));
            }
            JSONObject option = request.optJSONObject("option") == null ? new JSONObject() : request.getJSONObject("option");
            JSONArray cart = shop.cart(session);
            JSONObject line = null;
            for (int i = 0; i < cart.length(); i++) {
                JSONObject each = cart.getJSONObject(i);
                if (each.getString("product_id").equals(product.getString("product_id"))
                        && each.getJSONObject("option").toString().equals(option.toString())) {
                    line = each;
                }
            }
            if (line == null) {
                line = new JSONObject().put("product_id", product.getString("product_id")).put("quantity", 0).put("option", option);
                cart.put(line);
            }
            line.put("quantity", line.getInt("quantity") + quantity);
            return ShopServer.reply("0", "Success: You have added <b>" + product.getString("name") + "</b> to your shopping cart!")
                    .put("total", total(shop, cart));
        });
    }

    /** The cart's summary as the shop shows it: the item count first, then the amount. */
    static String total(ShopServer shop, JSONArray cart) throws org.json.JSONException {
        double amount = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i);
            amount += ShopServer.price(shop.product(line.getString("product_id"))) * line.getInt("quantity");
        }
        return ShopServer.count(cart) + " item(s) - " + shop.money(amount);
    }
}
