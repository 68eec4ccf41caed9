package lorvilia.opencart.shop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The cart, the checkout steps and the orders they place. */
class Sales {
    static final String[] ADDRESS = {"firstname", "lastname", "company", "address_1", "address_2", "city", "postcode", "country_id", "zone_id"};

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
            // The options are taken as sent, with no check of required options or of their values;
            // OpenCart's cart add refuses the product with an error for each required option left
            // empty.
            JSONObject option = request.optJSONObject("option") == null ? new JSONObject() : request.getJSONObject("option");
            JSONArray cart = shop.cart(session);
            add(cart, product.getString("product_id"), quantity, option);
            return ShopServer.reply("0", "Success: You have added <b>" + product.getString("name") + "</b> to your shopping cart!")
                    .put("total", total(shop, cart));
        });
        // -> {products:[{name, model, option:[{name, value}], quantity, price, total, uf_price}], totals:[{title, text}], cartItems}
        shop.json("getCart", (session, request) -> {
            JSONObject order = order(shop, session);
            return new JSONObject().put("products", order.getJSONArray("lines")).put("totals", order.getJSONArray("totals"))
                    .put("cartItems", String.valueOf(ShopServer.count(shop.cart(session))));
        });
        // {email} -> {message}
        shop.json("forgotPassword", (session, request) -> new JSONObject().put("message",
                shop.find("customers", "email", request.optString("email").trim()) == null
                        ? "Warning: The E-Mail Address was not found in our records, please try again!"
                        : "An email with a confirmation link has been sent your email address."));
        // {function, ...} -> the next checkout step, or the step's error
        shop.json("checkout", (session, request) -> checkout(shop, session, request));
        // {order_id, ...} -> {success:{heading_title, text_message}}
        shop.json("confirmOrder", (session, request) -> {
            JSONObject order = session.checkout.optJSONObject("order");
            String id = request.optString("order_id");
            if (order == null || !id.equals(order.getString("order_id"))) {
                return ShopServer.reply("1", "Warning: No order to confirm!");
            }
            order.remove("lines");
            order.remove("totals");
            order.remove("paypal_data");
            shop.data.getJSONArray("orders").put(order);
            JSONArray cart = shop.cart(session);
            while (cart.length() > 0) {
                cart.remove(0);
            }
            session.checkout = new JSONObject();
            return new JSONObject().put("success", new JSONObject().put("heading_title", "Your order has been placed!")
                    .put("text_message", "<p>Your order #" + order.getString("order_id") + " has been successfully processed!</p>"
                            + "<p>Thanks for shopping with us online!</p>"));
        });
    }

    static Object checkout(ShopServer shop, ShopServer.Session session, JSONObject request) throws Exception {
        JSONObject step = session.checkout;
        JSONObject customer = shop.customer(session.customerId);
        JSONArray cart = shop.cart(session);
        boolean shipping = false;
        for (int i = 0; i < cart.length(); i++) {
            shipping |= shop.product(cart.getJSONObject(i).getString("product_id")).optBoolean("shipping", true);
        }
        JSONObject reply = new JSONObject().put("text_checkout_option", "Step 1: Checkout Options")
                .put("text_checkout_account", "Step 2: Account &amp; Billing Details")
                .put("text_checkout_payment_address", "Step 2: Billing Details")
                .put("text_checkout_shipping_address", "Step 3: Delivery Details")
                .put("text_checkout_shipping_method", "Step 4: Delivery Method")
                .put("text_checkout_payment_method", "Step 5: Payment Method")
                .put("text_checkout_confirm", "Step 6: Confirm Order")
                .put("shipping_required", shipping)
                .put("currency_code", shop.data.getJSONObject("store").getString("currency_code"));
        String function = request.optString("function");
        String error = null;
        String errorStep = "paymentAddress";
        JSONObject address = null;
        if (function.isEmpty()) {
            reply.put("login", new JSONObject().put("text_new_customer", "New Customer").put("text_checkout", "Checkout Options:")
                    .put("text_guest", "Guest Checkout").put("text_register", "Register Account")
                    .put("text_register_account", "By creating an account you will be able to shop faster, be up to date on an order's"
                            + " status, and keep track of the orders you have previously made.")
                    .put("text_returning_customer", "Returning Customer").put("text_i_am_returning_customer", "I am a returning customer")
                    .put("text_forgotten", "Forgotten Password")
                    .put("checkout_guest", shop.data.getJSONObject("store").getBoolean("guest_checkout")));
        } else if (function.equals("login")) {
            JSONObject login = (JSONObject) shop.json.get("login").run(session, request);
            customer = shop.customer(session.customerId);
            if (!login.getString("error").equals("0")) {
                error = login.getString("message");
            } else {
                reply.put("paymentAddress", addresses(shop, customer).put("login_data", copy(customer, "firstname", "lastname", "email")));
            }
        } else if (function.equals("paymentAddress") && customer != null) {
            reply.put("paymentAddress", addresses(shop, customer));
        } else if (function.equals("guest") || function.equals("register")) {
            JSONObject form = reply.put(function, new JSONObject().put("countryData", countries(shop))).getJSONObject(function);
            if (function.equals("guest")) {
                form.put("entry_shipping", "My delivery and billing addresses are the same.");
            }
        } else if (function.equals("saveGuest") || function.equals("saveRegister")) {
            address = copy(request, ADDRESS);
            error = account(shop, request, function.equals("saveRegister"));
            error = error != null ? error : check(shop, address);
            if (error == null) {
                if (function.equals("saveGuest")) {
                    step.put("guest", address);
                } else {
                    customer = copy(request, "firstname", "lastname", "email", "telephone", "password")
                            .put("customer_id", shop.nextId("customers", "customer_id")).put("newsletter", request.optInt("newsletter"))
                            .put("addresses", new JSONArray()).put("wishlist", new JSONArray()).put("cart", new JSONArray());
                    shop.data.getJSONArray("customers").put(customer);
                    session.logIn(customer);
                    address = save(shop, customer, address);
                    customer.put("address_id", address.getString("address_id"));
                }
            }
        } else if (function.equals("shippingAddress") && customer != null) {
            address = pick(shop, customer, request, "payment_address");
            error = address == null ? "Warning: Please choose an address!" : address.optString("error", null);
        } else if ((function.equals("shippingMethod") && customer != null) || (function.equals("saveGuestShipping") && step.has("guest"))) {
            errorStep = "shippingAddress";
            address = customer == null ? copy(request, ADDRESS) : pick(shop, customer, request, "shipping_address");
            error = address == null ? "Warning: Please choose an address!" : address.has("error") ? address.getString("error") : check(shop, address);
            if (error == null) {
                step.put("shipping_address", address);
                reply.put("shippingMethods", quotes(shop, address));
                if (customer == null) {
                    reply.put("guestShipping", copy(address, ADDRESS).put("countryData", countries(shop)));
                }
            }
            address = null;
        } else if (function.equals("paymentMethod") && step.has("shipping_address")) {
            JSONObject method = find(shop, "shipping_methods", request.optString("shipping_method"));
            if (method == null || !ShopServer.strings(method.getJSONArray("countries")).contains(step.getJSONObject("shipping_address").getString("country_id"))) {
                return reply.put("shippingMethods", new JSONObject().put("error", "Warning: Shipping method required!"));
            }
            step.put("shipping_method", method);
            payments(shop, reply);
        } else if (function.equals("confirm") && step.has("payment_address") && (!shipping || step.has("shipping_method"))) {
            JSONObject method = find(shop, "payment_methods", request.optString("payment_method"));
            if (method == null) {
                return payments(shop, reply);
            }
            step.put("payment_method", method);
            JSONObject order = order(shop, session);
            step.put("order", order);
            reply.put("continue", new JSONObject().put("order_id", order.getString("order_id")).put("products", order.getJSONArray("lines"))
                    .put("totals", order.getJSONArray("totals")).put("paypal_data", order.getJSONObject("paypal_data")));
        } else {
            return reply.put("paymentMethods", new JSONObject().put("error", "Warning: Your session has expired!").put("redirect", "cart"));
        }
        if (error != null) {
            reply.put(errorStep, new JSONObject().put("error", error));
        } else if (address != null) {
            step.put("payment_address", address);
            step.remove("shipping_method");
            if (!shipping) {
                payments(shop, reply);
            } else if (customer != null) {
                if (request.optString("shipping_address").equals("1")) {
                    step.put("shipping_address", address);
                }
                reply.put("shippingAddress", addresses(shop, customer));
            } else {
                reply.put("shippingAddress", copy(address, ADDRESS).put("countryData", countries(shop)));
            }
        }
        return reply.put("logged", customer == null ? "null" : customer.getString("customer_id"))
                .put("cartCount", String.valueOf(ShopServer.count(shop.cart(session))));
    }

    /** The guest's or new customer's details checked as the shop does; null when right. */
    static String account(ShopServer shop, JSONObject request, boolean register) throws JSONException {
        String email = request.optString("email").trim();
        int phone = request.optString("telephone").trim().length();
        // This one pattern decides validity, where OpenCart uses PHP's email filter, so some
        // addresses can pass or fail differently here.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "E-Mail Address does not appear to be valid!";
        } else if (phone < 3 || phone > 32) {
            return "Telephone must be between 3 and 32 characters!";
        } else if (!register) {
            return null;
        } else if (shop.find("customers", "email", email) != null) {
            return "Warning: E-Mail Address is already registered!";
        } else if (request.optString("password").length() < 4 || request.optString("password").length() > 20) {
            return "Password must be between 4 and 20 characters!";
        } else if (!request.optString("password").equals(request.optString("confirm"))) {
            return "Password confirmation does not match password!";
        } else if (!request.optString("agree").equals("1")) {
            return "Warning: You must agree to the Privacy Policy!";
        }
        return null;
    }

    /** An address checked as the shop does; null when right. */
    static String check(ShopServer shop, JSONObject address) throws JSONException {
        JSONObject country = shop.find("countries", "country_id", address.optString("country_id"));
        if (address.optString("firstname").trim().isEmpty() || address.optString("firstname").length() > 32) {
            return "First Name must be between 1 and 32 characters!";
        } else if (address.optString("lastname").trim().isEmpty() || address.optString("lastname").length() > 32) {
            return "Last Name must be between 1 and 32 characters!";
        } else if (address.optString("address_1").trim().length() < 3) {
            return "Address 1 must be between 3 and 128 characters!";
        } else if (address.optString("city").trim().length() < 2) {
            return "City must be between 2 and 128 characters!";
        } else if (country == null) {
            return "Please select a country!";
        } else if (country.getBoolean("postcode_required") && address.optString("postcode").trim().length() < 2) {
            return "Postcode must be between 2 and 10 characters!";
        } else if (zone(country, address.optString("zone_id")) == null) {
            return "Please select a region / state!";
        }
        return null;
    }

    /** The customer's address chosen by id ("existing"), or the new one sent, added to the address book. */
    static JSONObject pick(ShopServer shop, JSONObject customer, JSONObject request, String which) throws JSONException {
        if (request.optString(which).equals("existing")) {
            return ShopServer.find(customer.getJSONArray("addresses"), "address_id", request.optString("address_id"));
        }
        JSONObject address = copy(request, ADDRESS);
        String error = check(shop, address);
        return error != null ? new JSONObject().put("error", error) : save(shop, customer, address);
    }

    static JSONObject save(ShopServer shop, JSONObject customer, JSONObject address) throws JSONException {
        int max = 0;
        for (JSONObject each : shop.list("customers")) {
            for (int i = 0; i < each.getJSONArray("addresses").length(); i++) {
                max = Math.max(max, each.getJSONArray("addresses").getJSONObject(i).getInt("address_id"));
            }
        }
        customer.getJSONArray("addresses").put(address.put("address_id", String.valueOf(max + 1)));
        return address;
    }

    /** {address_id (the default), addresses:[{address_id, formatted}], countryData} */
    static JSONObject addresses(ShopServer shop, JSONObject customer) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < customer.getJSONArray("addresses").length(); i++) {
            JSONObject each = customer.getJSONArray("addresses").getJSONObject(i);
            list.put(new JSONObject().put("address_id", each.getString("address_id")).put("formatted", format(shop, each)));
        }
        return new JSONObject().put("address_id", customer.getString("address_id")).put("addresses", list).put("countryData", countries(shop));
    }

    static String format(ShopServer shop, JSONObject address) throws JSONException {
        JSONObject country = shop.find("countries", "country_id", address.getString("country_id"));
        JSONObject zone = zone(country, address.optString("zone_id"));
        StringBuilder text = new StringBuilder(address.getString("firstname") + " " + address.getString("lastname"));
        for (String part : new String[]{address.optString("company"), address.getString("address_1"), address.optString("address_2"),
                address.getString("city"), zone == null ? "" : zone.getString("name"), country.getString("name")}) {
            text.append(part.isEmpty() ? "" : ", " + part);
        }
        return text.toString();
    }

    static JSONObject zone(JSONObject country, String zoneId) throws JSONException {
        JSONArray zones = country.getJSONArray("zones");
        return zones.length() == 0 ? new JSONObject().put("name", "") : ShopServer.find(zones, "zone_id", zoneId);
    }

    /** [{country_id, name, zone:[{zone_id, name}]}] */
    static JSONArray countries(ShopServer shop) throws JSONException {
        JSONArray all = new JSONArray();
        for (JSONObject country : shop.list("countries")) {
            all.put(new JSONObject().put("country_id", country.getString("country_id")).put("name", country.getString("name"))
                    .put("zone", country.getJSONArray("zones")));
        }
        return all;
    }

    /** {shipping_methods:[{title, quote:{key:{code, title, text}}, error}]}, with the shop's warning when none ships there. */
    static JSONObject quotes(ShopServer shop, JSONObject address) throws JSONException {
        JSONArray methods = new JSONArray();
        for (JSONObject method : shop.list("shipping_methods")) {
            if (ShopServer.strings(method.getJSONArray("countries")).contains(address.getString("country_id"))) {
                String code = method.getString("code");
                methods.put(new JSONObject().put("title", method.getString("title")).put("error", false)
                        .put("quote", new JSONObject().put(code.split("\\.")[0], new JSONObject().put("code", code)
                                .put("title", method.getString("title")).put("text", shop.money(method.getDouble("cost"))))));
            }
        }
        JSONObject reply = new JSONObject().put("shipping_methods", methods);
        return methods.length() > 0 ? reply
                : reply.put("error_warning", "Warning: No Shipping options are available. Please contact us for assistance!");
    }

    static JSONObject payments(ShopServer shop, JSONObject reply) throws JSONException {
        JSONObject methods = new JSONObject();
        for (JSONObject method : shop.list("payment_methods")) {
            methods.put(method.getString("code"), method);
        }
        return reply.put("paymentMethods", new JSONObject().put("payment_methods", methods));
    }

    static JSONObject find(ShopServer shop, String list, String code) {
        return code.isEmpty() ? null : shop.find(list, "code", code);
    }

    /** The session's cart as an order: its lines as shown, the totals, and the order as the state keeps it. */
    static JSONObject order(ShopServer shop, ShopServer.Session session) throws JSONException {
        JSONObject step = session.checkout;
        JSONArray cart = shop.cart(session);
        JSONArray lines = new JSONArray();
        JSONArray products = new JSONArray();
        double subtotal = 0;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i);
            JSONObject product = shop.product(line.getString("product_id"));
            JSONArray options = new JSONArray();
            for (String id : line.getJSONObject("option").keySet()) {
                JSONObject option = ShopServer.find(product.getJSONArray("options"), "product_option_id", id);
                String value = line.getJSONObject("option").getString(id);
                JSONObject chosen = option == null ? null : ShopServer.find(option.getJSONArray("values"), "product_option_value_id", value);
                value = chosen == null ? value : chosen.getString("name");
                options.put(new JSONObject().put("name", option == null ? id : option.getString("name")).put("value", value));
            }
            double price = ShopServer.price(product);
            int quantity = line.getInt("quantity");
            subtotal += price * quantity;
            lines.put(new JSONObject().put("product_id", product.getString("product_id")).put("name", product.getString("name"))
                    .put("model", product.getString("model")).put("option", options).put("quantity", String.valueOf(quantity))
                    .put("price", shop.money(price)).put("total", shop.money(price * quantity))
                    .put("uf_price", String.format(Locale.US, "%.2f", price)));
            products.put(new JSONObject().put("product_id", product.getString("product_id")).put("name", product.getString("name"))
                    .put("model", product.getString("model")).put("quantity", quantity).put("price", price).put("option", options));
        }
        JSONObject method = step.optJSONObject("shipping_method");
        double shipping = method == null ? 0 : method.getDouble("cost");
        JSONArray totals = new JSONArray().put(new JSONObject().put("title", "Sub-Total").put("text", shop.money(subtotal)));
        JSONObject paypal = new JSONObject();
        if (method != null) {
            totals.put(new JSONObject().put("title", method.getString("title")).put("text", shop.money(shipping)));
            paypal.put("shipping", String.format(Locale.US, "%.2f", shipping));
        }
        totals.put(new JSONObject().put("title", "Total").put("text", shop.money(subtotal + shipping)));
        JSONObject billing = step.optJSONObject("payment_address");
        JSONObject delivery = step.optJSONObject("shipping_address");
        return new JSONObject().put("order_id", shop.nextId("orders", "order_id"))
                .put("customer_id", session.customerId == null ? "0" : session.customerId)
                .put("date_added", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())).put("status", "Pending")
                .put("firstname", billing == null ? "" : billing.getString("firstname"))
                .put("lastname", billing == null ? "" : billing.getString("lastname"))
                .put("payment_method", step.has("payment_method") ? step.getJSONObject("payment_method").getString("title") : "")
                .put("shipping_method", method == null ? "" : method.getString("title"))
                .put("payment_address", billing == null ? "" : format(shop, billing))
                .put("shipping_address", delivery == null || method == null ? "" : format(shop, delivery))
                .put("products", products).put("shipping", shipping)
                .put("lines", lines).put("totals", totals).put("paypal_data", paypal);
    }

    static JSONObject copy(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String key : keys) {
            to.put(key, from.optString(key).trim());
        }
        return to;
    }

    /** Adds a quantity of a product with its options to a cart, on the line that has both when there is one. */
    static void add(JSONArray cart, String productId, int quantity, JSONObject option) throws org.json.JSONException {
        JSONObject line = null;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject each = cart.getJSONObject(i);
            if (each.getString("product_id").equals(productId) && each.getJSONObject("option").toString().equals(option.toString())) {
                line = each;
            }
        }
        if (line == null) {
            line = new JSONObject().put("product_id", productId).put("quantity", 0).put("option", option);
            cart.put(line);
        }
        line.put("quantity", line.getInt("quantity") + quantity);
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
