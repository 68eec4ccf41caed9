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
                if (text.contains(term) && has.containsAll(filters)) {
                    products.put(new JSONObject().put("product_id", product.getString("product_id"))
                            .put("name", product.getString("name"))
                            .put("price", shop.money(product.getDouble("price")))
                            .put("special", product.isNull("special") ? "false" : shop.money(product.getDouble("special")))
                            .put("thumb", shop.imageUrl(product)));
                }
            }
            return ShopServer.reply("0", products.length() == 0 ? "There are no products to list." : "")
                    .put("products", products).put("filters", shop.data.getJSONArray("filter_groups"));
        });
        // SOAP {storeId} -> [{term, ratio}]: the ratio is how often a term was searched, out of 100
        // for the most searched one
        shop.soap("mobikulExtrasGetsearchTerms", (session, request) -> {
            JSONObject counts = shop.data.getJSONObject("search_terms");
            int most = 1;
            for (String term : counts.keySet()) {
                most = Math.max(most, counts.getInt(term));
            }
            JSONArray terms = new JSONArray();
            for (String term : new java.util.TreeSet<String>(counts.keySet())) {
                terms.put(new JSONObject().put("term", term).put("ratio", String.valueOf(100 * counts.getInt(term) / most)));
            }
            return terms;
        });
    }
}
