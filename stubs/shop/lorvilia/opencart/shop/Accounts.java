/*
 * Registers the shop's account calls: JSON handlers for login, order list and detail, return list
 * and detail, and the newsletter flag, plus one SOAP handler that reorders. Each handler receives
 * the caller's session and the request JSON, reads or changes the shop's lists, and answers
 * through ShopServer.reply, whose first argument is the error code "0" or "1". Most handlers
 * depend on session.customerId, which login sets through session.logIn; the reorder call instead
 * names its customer in the request. Order and return lists are filtered by mine, sorted newest
 * first, and cut into pages by page.
 */
package lorvilia.opencart.shop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The customer's account: login, orders, returns, newsletter. */
class Accounts {
    /**
     * Entries per page for getOrders and getReturns; page n covers indexes (n-1)*10 up to n*10.
     */
    static final int PAGE = 10;

    static void register(final ShopServer shop) {
        shop.json("login", (session, request) -> {
            for (JSONObject customer : shop.list("customers")) {
                // The email matches ignoring case and the request's surrounding spaces; the
                // password must match exactly. The first customer that matches wins.
                if (customer.getString("email").equalsIgnoreCase(request.optString("email").trim())
                        && customer.getString("password").equals(request.optString("password"))) {
                    // Logging in binds the session to this customer; the reply's customer_id is
                    // then read back from the session.
                    session.logIn(customer);
                    return ShopServer.reply("0", "You are now logged in.")
                            .put("customer_id", session.customerId)
                            .put("firstname", customer.getString("firstname"))
                            .put("lastname", customer.getString("lastname"))
                            .put("email", customer.getString("email"))
                            .put("cartItems", String.valueOf(ShopServer.count(customer.getJSONArray("cart"))));
                }
            }
            return ShopServer.reply("1", "Warning: No match for E-Mail Address and/or Password.");
        });
        // {page} -> {error, message, orderData: [{orderId, dateAdded, name, status, total, products}], orderTotals}
        shop.json("getOrders", (session, request) -> {
            // A missing login and an empty history both answer error "1" and differ only in the
            // message.
            if (session.customerId == null) {
                return ShopServer.reply("1", "Please log in to see your orders.");
            }
            List<JSONObject> orders = mine(shop, "orders", session.customerId);
            if (orders.isEmpty()) {
                return ShopServer.reply("1", "You have not made any previous orders!");
            }
            JSONArray page = new JSONArray();
            for (JSONObject order : page(orders, request)) {
                // total is the sub-total plus shipping: two items at 10.00 and shipping 5 give 25
                // before shop.money formats it.
                page.put(new JSONObject().put("orderId", order.getString("order_id"))
                        .put("dateAdded", order.getString("date_added"))
                        .put("name", order.getString("firstname") + " " + order.getString("lastname"))
                        .put("status", order.getString("status"))
                        .put("total", shop.money(subTotal(order) + order.getDouble("shipping")))
                        .put("products", String.valueOf(order.getJSONArray("products").length())));
            }
            // orderTotals counts all of the customer's orders, not only those on this page.
            return ShopServer.reply("0", "").put("orderData", page).put("orderTotals", orders.size());
        });
        // {order_id} -> {error, order_id, date_added, status, products: [{name, model, quantity, price, total}], totals: [{title, text}]}
        shop.json("getOrderInfo", (session, request) -> {
            JSONObject order = shop.find("orders", "order_id", request.optString("order_id"));
            // Another customer's order answers the same as a missing one; with no login
            // session.customerId is null, so equals gives false.
            if (order == null || !order.getString("customer_id").equals(session.customerId)) {
                return ShopServer.reply("1", "Order not found!");
            }
            JSONArray products = new JSONArray();
            for (int i = 0; i < order.getJSONArray("products").length(); i++) {
                JSONObject line = order.getJSONArray("products").getJSONObject(i);
                products.put(new JSONObject().put("name", line.getString("name")).put("model", line.getString("model"))
                        .put("quantity", line.getInt("quantity")).put("price", shop.money(line.getDouble("price")))
                        .put("total", shop.money(line.getDouble("price") * line.getInt("quantity"))));
            }
            // Three total rows: the sub-total, a row titled with the shipping method carrying its
            // cost, and the sum of both.
            JSONArray totals = new JSONArray()
                    .put(new JSONObject().put("title", "Sub-Total").put("text", shop.money(subTotal(order))))
                    .put(new JSONObject().put("title", order.getString("shipping_method")).put("text", shop.money(order.getDouble("shipping"))))
                    .put(new JSONObject().put("title", "Total").put("text", shop.money(subTotal(order) + order.getDouble("shipping"))));
            return ShopServer.reply("0", "").put("order_id", order.getString("order_id")).put("date_added", order.getString("date_added"))
                    .put("status", order.getString("status")).put("products", products).put("totals", totals);
        });
        // {page} -> {error, message, returnData: [{return_id, order_id, name, status, date_added}], returnTotals}
        shop.json("getReturns", (session, request) -> {
            if (session.customerId == null) {
                return ShopServer.reply("1", "Please log in to see your returns.");
            }
            List<JSONObject> returns = mine(shop, "returns", session.customerId);
            if (returns.isEmpty()) {
                return ShopServer.reply("1", "You have not made any previous returns!");
            }
            JSONArray page = new JSONArray();
            for (JSONObject each : page(returns, request)) {
                page.put(new JSONObject().put("return_id", each.getString("return_id")).put("order_id", each.getString("order_id"))
                        .put("name", each.getString("firstname") + " " + each.getString("lastname"))
                        .put("status", each.getString("status")).put("date_added", each.getString("date_added")));
            }
            return ShopServer.reply("0", "").put("returnData", page).put("returnTotals", returns.size());
        });
        shop.json("getReturnInfo", (session, request) -> {
            JSONObject each = shop.find("returns", "return_id", request.optString("return_id"));
            // The same ownership check as getOrderInfo.
            if (each == null || !each.getString("customer_id").equals(session.customerId)) {
                return ShopServer.reply("1", "Return not found!");
            }
            JSONObject info = ShopServer.reply("0", "");
            // Each listed key is copied as stored; a key the return lacks makes JSONObject.get
            // throw JSONException.
            for (String key : new String[] {"return_id", "date_added", "order_id", "date_ordered", "product", "model",
                    "quantity", "reason", "opened", "action", "comment"}) {
                info.put(key, each.get(key));
            }
            return info;
        });
        shop.json("getNewsletter", (session, request) -> {
            JSONObject customer = shop.customer(session.customerId);
            // When no customer is found for the session's id, the reply is error "1".
            return customer == null ? ShopServer.reply("1", "Please log in.")
                    : ShopServer.reply("0", "").put("newsletter", customer.getInt("newsletter"));
        });
        shop.json("setNewsletter", (session, request) -> {
            JSONObject customer = shop.customer(session.customerId);
            if (customer == null) {
                return ShopServer.reply("1", "Please log in.");
            }
            // getInt throws JSONException when the request has no newsletter field, unlike the opt
            // reads used elsewhere.
            customer.put("newsletter", request.getInt("newsletter"));
            return ShopServer.reply("0", "Success: Your newsletter subscription has been successfully updated!");
        });
        // {customerId, incrementId} -> {error, message}: the order's items go back into the customer's cart
        shop.soap("mobikulCustomerReOrder", (session, request) -> {
            // The reorder finds the customer by the request's customerId, not by the session, and
            // the order by incrementId.
            JSONObject order = shop.find("orders", "order_id", request.optString("incrementId"));
            JSONObject customer = shop.customer(request.optString("customerId"));
            if (order == null || customer == null || !order.getString("customer_id").equals(customer.getString("customer_id"))) {
                return ShopServer.reply("1", "Order not found!");
            }
            JSONArray lines = order.getJSONArray("products");
            // Stock is checked for every line before any line is added, so one short line leaves
            // the cart unchanged; a line of 3 against a stock of 2 fails.
            for (int i = 0; i < lines.length(); i++) {
                JSONObject product = shop.product(lines.getJSONObject(i).getString("product_id"));
                if (product == null || product.getInt("quantity") < lines.getJSONObject(i).getInt("quantity")) {
                    return ShopServer.reply("1", lines.getJSONObject(i).getString("name") + " is not available in the desired quantity or not in stock!");
                }
            }
            JSONArray cart = customer.getJSONArray("cart");
            for (int i = 0; i < lines.length(); i++) {
                // Each line goes in with its product id and quantity and an empty options object.
                Sales.add(cart, lines.getJSONObject(i).getString("product_id"), lines.getJSONObject(i).getInt("quantity"), new JSONObject());
            }
            return ShopServer.reply("0", "Success: the products of order #" + order.getString("order_id") + " are in your shopping cart!");
        });
    }

    /** The customer's entries of an array, newest first. */
    static List<JSONObject> mine(ShopServer shop, String name, String customerId) {
        // Matching uses optString, so an entry without customer_id gives an empty string and never
        // matches a non-empty id.
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (JSONObject each : shop.list(name)) {
            if (each.optString("customer_id").equals(customerId)) {
                all.add(each);
            }
        }
        // Reversing first puts later entries ahead; List.sort is stable, so among equal date_added
        // strings the later entry stays first.
        java.util.Collections.reverse(all);
        // Dates are compared as strings in descending order, newest first.
        all.sort((a, b) -> b.optString("date_added").compareTo(a.optString("date_added")));
        return all;
    }

    static List<JSONObject> page(List<JSONObject> all, JSONObject request) {
        // A missing page or page 1 gives from 0, and page 0 or below also clamps to 0. With 25
        // entries, page 3 gives subList(20, 25) and page 4 gives the empty subList(25, 25).
        int from = Math.max(0, (request.optInt("page", 1) - 1) * PAGE);
        return all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size()));
    }

    static double subTotal(JSONObject order) throws org.json.JSONException {
        // Sums price times quantity over the order's products, without shipping; an order with no
        // products gives 0.
        double amount = 0;
        for (int i = 0; i < order.getJSONArray("products").length(); i++) {
            amount += order.getJSONArray("products").getJSONObject(i).getDouble("price")
                    * order.getJSONArray("products").getJSONObject(i).getInt("quantity");
        }
        return amount;
    }
}
