package lorvilia.opencart.shop;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The catalogue: the product grid with search and filters, products, wishlist, search terms. */
class Catalog {
    static void register(final ShopServer shop) {
        // {searchTerm?, filter: "id,id"} -> the matching products and the filter groups
        shop.json("getProducts", (session, request) -> {
            String term = request.optString("searchTerm").trim().toLowerCase();
            List<String> filters = request.optString("filter").isEmpty()
                    ? Arrays.<String>asList() : Arrays.asList(request.getString("filter").split(","));
            if (!term.isEmpty()) {
                JSONObject counts = shop.data.getJSONObject("search_terms");
                counts.put(term, counts.optInt(term) + 1);
            }
            JSONArray products = new JSONArray();
            for (JSONObject product : shop.list("products")) {
                String text = (product.getString("name") + " " + product.getString("description")).toLowerCase();
                List<String> has = ShopServer.strings(product.getJSONArray("filters"));
                // Unlike OpenCart's product search, which matches each word of the search on its
                // own, this stub keeps a product only when the whole trimmed term is one substring
                // of its name and description joined by a space.
                if (text.contains(term) && has.containsAll(filters)) {
                    products.put(summary(shop, product));
                }
            }
            return ShopServer.reply("0", products.length() == 0 ? "There are no products to list." : "")
                    .put("products", products).put("filters", shop.data.getJSONArray("filter_groups"));
        });
        shop.json("getProduct", (session, request) -> {
            JSONObject product = shop.product(request.optString("product_id"));
            return summary(shop, product).put("description", product.getString("description"))
                    .put("options", product.getJSONArray("options"));
        });
        shop.json("getWishlist", (session, request) -> {
            JSONObject customer = shop.customer(session.customerId);
            if (customer == null) {
                return ShopServer.reply("1", "Please log in to see your wish list.");
            }
            JSONArray items = new JSONArray();
            for (String id : ShopServer.strings(customer.getJSONArray("wishlist"))) {
                JSONObject product = shop.product(id);
                items.put(summary(shop, product).put("stock", product.getString("stock"))
                        .put("hasOption", product.getJSONArray("options").length() > 0));
            }
            return ShopServer.reply(items.length() == 0 ? "1" : "0", items.length() == 0 ? "Your wish list is empty." : "")
                    .put("wishlistData", items);
        });
        shop.json("removeFromWishlist", (session, request) -> {
            JSONArray wishlist = shop.customer(session.customerId).getJSONArray("wishlist");
            for (int i = wishlist.length() - 1; i >= 0; i--) {
                if (wishlist.getString(i).equals(request.optString("product_id"))) {
                    wishlist.remove(i);
                }
            }
            return new JSONObject().put("message", "Success: You have modified your wish list!");
        });
        // SOAP {productId, customerId} -> {status}: "1" when the product is on the customer's wishlist
        shop.soap("mobikulCatalogAddtoWishlist", (session, request) -> {
            JSONObject customer = shop.customer(request.optString("customerId"));
            String productId = request.optString("productId");
            if (customer == null || shop.product(productId) == null) {
                return new JSONObject().put("status", "0");
            }
            if (!ShopServer.strings(customer.getJSONArray("wishlist")).contains(productId)) {
                customer.getJSONArray("wishlist").put(productId);
            }
            return new JSONObject().put("status", "1");
        });
        // SOAP {storeId} -> [{term, ratio}]: the app shows a term at ratio / 7 sp, so the ratio goes
        // from 84 (12 sp) for the least searched term to 196 (28 sp) for the most searched one
        shop.soap("mobikulExtrasGetsearchTerms", (session, request) -> {
            JSONObject counts = shop.data.getJSONObject("search_terms");
            int least = Integer.MAX_VALUE;
            int most = 0;
            for (String term : counts.keySet()) {
                least = Math.min(least, counts.getInt(term));
                most = Math.max(most, counts.getInt(term));
            }
            JSONArray terms = new JSONArray();
            for (String term : new java.util.TreeSet<String>(counts.keySet())) {
                int ratio = 84 + 112 * (counts.getInt(term) - least) / Math.max(1, most - least);
                terms.put(new JSONObject().put("term", term).put("ratio", String.valueOf(ratio)));
            }
            return terms;
        });
    }

    /** A product as lists show it: id, name, price, special ("false" when none), thumb. */
    static JSONObject summary(ShopServer shop, JSONObject product) throws org.json.JSONException {
        return new JSONObject().put("product_id", product.getString("product_id"))
                .put("name", product.getString("name"))
                .put("price", shop.money(product.getDouble("price")))
                .put("special", product.isNull("special") ? "false" : shop.money(product.getDouble("special")))
                .put("thumb", shop.imageUrl(product));
    }
}
