package lorvilia.opencart.shop;

import org.json.JSONObject;

/** The customer's account: login, orders, returns, newsletter. */
class Accounts {
    static void register(final ShopServer shop) {
        shop.json("login", (session, request) -> {
            for (JSONObject customer : shop.list("customers")) {
                if (customer.getString("email").equalsIgnoreCase(request.optString("email").trim())
                        && customer.getString("password").equals(request.optString("password"))) {
                    session.customerId = customer.getString("customer_id");
                    while (session.cart.length() > 0) {
                        customer.getJSONArray("cart").put(session.cart.remove(0));
                    }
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
    }
}
