/*
 * onResume shows the spinner and sends "getCart" with the empty shared body; getCartResponse
 * parses a reply holding "cartItems", "products" and "totals" and rebuilds both lists. Both
 * layouts are cleared before each rebuild, so repeated resumes never duplicate rows. Each product
 * becomes a bold name, one row per chosen option and a line with quantity, price and subtotal, and
 * the "totals" array becomes title and text rows underneath.
 */
package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/** What the shop's cart holds for this session or customer, with its totals; Checkout starts from here. */
public class Cart extends BaseActivity {
    /**
     * Points at the most recently created Cart; nothing here clears it.
     */
    static Cart cartObject;
    LinearLayout items;
    LinearLayout totals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cartObject = this;
        setContentView(R.layout.activity_cart);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        items = (LinearLayout) findViewById(R.id.cartItems);
        totals = (LinearLayout) findViewById(R.id.cartTotals);
        findViewById(R.id.cartCheckout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Cart.this, Checkout.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.cartProgress).setVisibility(View.VISIBLE);
        // Reloads on every resume, so changes made on the product or checkout screens show when
        // the user comes back.
        new MobikulMakeConnection(this).execute("getCart", jo.toString());
    }

    public void getCartResponse(String backresult) {
        findViewById(R.id.cartProgress).setVisibility(View.GONE);
        try {
            responseObject = new JSONObject(backresult);
            // Stored and drawn before the product list is read, so the badge updates even if a
            // later part of the reply fails to parse.
            shared.edit().putString("cartItems", responseObject.getString("cartItems")).apply();
            refreshCartBadge();
            JSONArray products = responseObject.getJSONArray("products");
            items.removeAllViews();
            totals.removeAllViews();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                TextView name = new TextView(this);
                name.setText(Html.fromHtml(product.getString("name")));
                name.setTypeface(null, Typeface.BOLD);
                items.addView(name);
                // Every product needs an "option" array; if one is missing, the JSONException ends
                // the loop and the rows added so far stay, while the totals and the empty or
                // container visibility are left as they were.
                JSONArray options = product.getJSONArray("option");
                for (int j = 0; j < options.length(); j++) {
                    View option = getLayoutInflater().inflate(R.layout.item_cart_options, items, false);
                    ((TextView) option.findViewById(R.id.tv1)).setText(Html.fromHtml("<b>" + options.getJSONObject(j).getString("name")
                            + ": </b>" + options.getJSONObject(j).getString("value")));
                    items.addView(option);
                }
                TextView line = new TextView(this);
                // price_ is followed by no added space, so with quantity "2", price "$10.00" and
                // total "$20.00" the line reads as qty2, " 2  ", price_ then "$10.00", then
                // subtotal and " $20.00".
                line.setText(getString(R.string.qty2) + " " + product.getString("quantity") + "  " + getString(R.string.price_)
                        + product.getString("price") + "  " + getString(R.string.subtotal) + " " + product.getString("total"));
                items.addView(line);
            }
            JSONArray sums = responseObject.getJSONArray("totals");
            for (int i = 0; i < sums.length(); i++) {
                View total = getLayoutInflater().inflate(R.layout.item_cart_total, totals, false);
                ((TextView) total.findViewById(R.id.tv1)).setText(sums.getJSONObject(i).getString("title"));
                ((TextView) total.findViewById(R.id.tv2)).setText(sums.getJSONObject(i).getString("text"));
                totals.addView(total);
            }
            // Done last, so a reply that fails to parse leaves the previous empty or full state on
            // screen.
            findViewById(R.id.cartEmpty).setVisibility(products.length() == 0 ? View.VISIBLE : View.GONE);
            findViewById(R.id.cartContainer).setVisibility(products.length() == 0 ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            trackException(e, this);
        }
    }
}
