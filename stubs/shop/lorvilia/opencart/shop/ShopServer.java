/*
 * Stand-in for the shop server the app talks to (the shop's own server module can't be had here).
 * A small HTTP server on this machine's loopback: the JSON actions at /api/<action>, the SOAP
 * methods at /soap, the product images at /image/<file>. Its state is held in memory, loaded
 * from seed.json beside it, and changed by what the app does. See README, "Stand-ins".
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.mainClass=lorvilia.opencart.shop.ShopServer
 *        -Dexec.classpathScope=test [-Dexec.args=PORT]   (default port 8080)
 */
package lorvilia.opencart.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ShopServer {
    /** One JSON action or SOAP method: what the app sent in, the reply out. */
    public interface Action {
        Object run(Session session, JSONObject request) throws Exception;
    }

    /** A browser-like session of the JSON actions, kept by a cookie. */
    public static class Session {
        public String customerId;
        /** The guest's cart; a customer's cart lives with the customer. */
        public final JSONArray cart = new JSONArray();
        /** What the checkout steps have gathered so far. */
        public JSONObject checkout = new JSONObject();

        /** Makes the session the customer's; what the guest put in the cart goes into the customer's cart. */
        void logIn(JSONObject customer) throws JSONException {
            customerId = customer.getString("customer_id");
            while (cart.length() > 0) {
                customer.getJSONArray("cart").put(cart.remove(0));
            }
        }
    }

    public final File folder;
    public final JSONObject data;
    final Map<String, Action> json = new HashMap<String, Action>();
    final Map<String, Action> soap = new HashMap<String, Action>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Set<String> soapSessions = new HashSet<String>();
    HttpServer http;

    public ShopServer(File folder) throws Exception {
        this.folder = folder;
        data = new JSONObject(new String(Files.readAllBytes(new File(folder, "seed.json").toPath()), "UTF-8"));
        soap.put("login", new Action() {
            public Object run(Session session, JSONObject request) throws Exception {
                for (JSONObject user : list("api_users")) {
                    if (user.getString("username").equals(request.optString("username"))
                            && user.getString("apiKey").equals(request.optString("apiKey"))) {
                        String id = UUID.randomUUID().toString().replace("-", "");
                        soapSessions.add(id);
                        return id;
                    }
                }
                throw new IllegalArgumentException("Access denied.");
            }
        });
        Accounts.register(this);
        Catalog.register(this);
        Reviews.register(this);
        Sales.register(this);
    }

    public void json(String action, Action handler) {
        json.put(action, handler);
    }

    public void soap(String method, Action handler) {
        soap.put(method, handler);
    }

    /** Starts serving on the loopback address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    synchronized void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/image/")) {
            File image = new File(new File(folder, "images"), new File(path.substring(7)).getName());
            if (image.isFile()) {
                reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            } else {
                reply(exchange, 404, "text/plain", "no such image");
            }
        } else if (path.startsWith("/api/")) {
            Action action = json.get(path.substring(5));
            if (action == null) {
                reply(exchange, 404, "application/json", "{\"error\":\"1\",\"message\":\"Unknown action\"}");
                return;
            }
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String id = cookie != null && cookie.startsWith("SHOPSESSION=") ? cookie.substring(12) : null;
            Session session = sessions.get(id);
            if (session == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                session = new Session();
                sessions.put(id, session);
                exchange.getResponseHeaders().add("Set-Cookie", "SHOPSESSION=" + id + "; Path=/");
            }
            String text = new String(body, "UTF-8").trim();
            Object answer = action.run(session, new JSONObject(text.isEmpty() ? "{}" : text));
            reply(exchange, 200, "application/json", String.valueOf(answer));
        } else if (path.equals("/soap")) {
            soapCall(exchange, body);
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    /** Reads the method and its parameters off the SOAP envelope, runs it and writes the reply or a Fault. */
    void soapCall(HttpExchange exchange, byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        Element call = child(child(envelope, "Body"), null);
        String method = call.getLocalName();
        JSONObject parameters = new JSONObject();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                parameters.put(n.getLocalName(), n.getTextContent());
            }
        }
        Action action = soap.get(method);
        String fault = null;
        Object answer = null;
        if (action == null) {
            fault = "Unknown method " + method;
        } else if (!method.equals("login") && !soapSessions.contains(parameters.optString("sessionId"))) {
            fault = "Session expired. Try to relogin.";
        } else {
            JSONObject request = parameters;
            if (parameters.has("attributes")) {
                request = new JSONObject(parameters.getString("attributes"));
            }
            try {
                answer = action.run(null, request);
            } catch (IllegalArgumentException e) {
                fault = e.getMessage();
            }
        }
        String ns = "http://schemas.xmlsoap.org/soap/envelope/";
        String reply = fault != null
                ? "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(fault) + "</faultstring></SOAP-ENV:Fault>"
                : "<ns1:" + method + "Response xmlns:ns1=\"" + escape(call.getNamespaceURI()) + "\"><return>"
                + escape(String.valueOf(answer)) + "</return></ns1:" + method + "Response>";
        reply(exchange, fault != null ? 500 : 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ns
                        + "\"><SOAP-ENV:Body>" + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
    }

    // ---- the state, for the actions ----

    /** The objects of one array of the state. */
    public Iterable<JSONObject> list(String name) {
        return list(data.optJSONArray(name));
    }

    /** The object of an array of the state whose key holds the given value, or null. */
    public JSONObject find(String name, String key, String value) {
        return find(data.optJSONArray(name), key, value);
    }

    /** The objects of an array; none for a missing one. */
    public static java.util.List<JSONObject> list(JSONArray array) {
        java.util.List<JSONObject> all = new java.util.ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            all.add(array.optJSONObject(i));
        }
        return all;
    }

    /** The object of an array whose key holds the given value, or null. */
    public static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject each : list(array)) {
            if (each.optString(key).equals(value)) {
                return each;
            }
        }
        return null;
    }

    public JSONObject customer(String customerId) {
        return customerId == null ? null : find("customers", "customer_id", customerId);
    }

    public JSONObject product(String productId) {
        return find("products", "product_id", productId);
    }

    /** The cart of the session: its customer's when logged in, else the guest's. */
    public JSONArray cart(Session session) throws JSONException {
        JSONObject customer = customer(session.customerId);
        return customer != null ? customer.getJSONArray("cart") : session.cart;
    }

    /** The number of items in a cart. */
    public static int count(JSONArray cart) throws JSONException {
        int items = 0;
        for (int i = 0; i < cart.length(); i++) {
            items += cart.getJSONObject(i).getInt("quantity");
        }
        return items;
    }

    /** The price a product sells at: its special when it has one. */
    public static double price(JSONObject product) throws JSONException {
        return product.isNull("special") ? product.getDouble("price") : product.getDouble("special");
    }

    public String money(double amount) throws JSONException {
        return data.getJSONObject("store").getString("symbol") + String.format(Locale.US, "%.2f", amount);
    }

    public String imageUrl(JSONObject product) throws JSONException {
        return baseUrl() + "image/" + product.getString("image");
    }

    /** The highest numeric id in an array, plus one, as a string. */
    public String nextId(String name, String key) throws JSONException {
        int max = 0;
        for (JSONObject each : list(name)) {
            max = Math.max(max, Integer.parseInt(each.getString(key)));
        }
        return String.valueOf(max + 1);
    }

    public static java.util.List<String> strings(JSONArray array) throws JSONException {
        java.util.List<String> all = new java.util.ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            all.add(array.getString(i));
        }
        return all;
    }

    public static JSONObject reply(String error, String message) throws JSONException {
        return new JSONObject().put("error", error).put("message", message);
    }

    // ---- plumbing ----

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalStateException("no element " + localName);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String type, String text) throws java.io.IOException {
        reply(exchange, status, type, text.getBytes("UTF-8"));
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = new ShopServer(new File("stubs/shop"));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop stand-in on http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }
}
