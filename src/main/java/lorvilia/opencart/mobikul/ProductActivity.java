/*
 * onCreate hides the content and sends "getProduct"; getProductResponse fills in name,
 * description, price and image and, per option, a label and a Spinner whose tag holds that
 * option's JSON. The add to cart click reads those tags and each Spinner's selected position back
 * to build the "option" map, so the rendering and the request depend on the same value order.
 * addToCartResponse shows the shop's message and updates the stored cart count and badge. The
 * review button only gets its listener once the product has loaded.
 */
package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/** The product screen: the product from the shop, with add to cart, add to wishlist and write a review. */
public class ProductActivity extends BaseActivity {
    /**
     * Taken from the "idOfProduct" extra; sent with the load, add to cart, wishlist and review
     * actions.
     */
    String productId;
    ProgressBar spinner;
    LinearLayout optionsLayout;
    /**
     * Created on each add to cart click and dismissed in addToCartResponse.
     */
    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getIntent().getStringExtra("nameOfProduct"));
        productId = getIntent().getStringExtra("idOfProduct");
        spinner = (ProgressBar) findViewById(R.id.productProgress);
        optionsLayout = (LinearLayout) findViewById(R.id.productOptions);
        // Hidden until getProductResponse parses the reply successfully.
        findViewById(R.id.productContainer).setVisibility(View.GONE);
        findViewById(R.id.addToCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject request = new JSONObject();
                JSONObject option = new JSONObject();
                try {
                    // Only Spinner children count; the labels between them are skipped. An option
                    // tagged with "product_option_id" "226" whose selected value has
                    // "product_option_value_id" "15" adds "226":"15" to the map.
                    for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                        if (optionsLayout.getChildAt(i) instanceof Spinner) {
                            Spinner values = (Spinner) optionsLayout.getChildAt(i);
                            JSONObject each = (JSONObject) values.getTag();
                            option.put(each.getString("product_option_id"), each.getJSONArray("values")
                                    .getJSONObject(values.getSelectedItemPosition()).getString("product_option_value_id"));
                        }
                    }
                    // The quantity is always "1".
                    request.put("product_id", productId).put("quantity", "1").put("option", option);
                } catch (JSONException e) {
                    trackException(e, ProductActivity.this);
                }
                progress = ProgressDialog.show(ProductActivity.this, getString(R.string.please_wait), getString(R.string.processing_request_response), true);
                new MobikulMakeConnection(ProductActivity.this).execute("addToCart", request.toString());
            }
        });
        findViewById(R.id.addToWishlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new wishlistTemp(ProductActivity.this, productId);
            }
        });
        // Sent from onCreate, so the product loads once per screen creation, not on every resume.
        JSONObject request = new JSONObject();
        try {
            request.put("product_id", productId);
        } catch (JSONException e) {
            trackException(e, this);
        }
        new MobikulMakeConnection(this).execute("getProduct", request.toString());
    }

    public void getProductResponse(String backresult) {
        spinner.setVisibility(View.GONE);
        try {
            final JSONObject product = new JSONObject(backresult);
            ((TextView) findViewById(R.id.productName)).setText(product.getString("name"));
            ((TextView) findViewById(R.id.productDescription)).setText(Html.fromHtml(product.getString("description")));
            TextView price = (TextView) findViewById(R.id.productPrice);
            TextView oldPrice = (TextView) findViewById(R.id.productOldPrice);
            String special = product.getString("special");
            // Final so the review listener below can pass the same price that is shown.
            final String shownPrice = "false".equals(special) ? product.getString("price") : special;
            price.setText(shownPrice);
            // With special "$8.00" and price "$10.00" the screen shows "$8.00" and "$10.00" struck
            // through; with special "false" only the price shows.
            if ("false".equals(special)) {
                oldPrice.setVisibility(View.GONE);
            } else {
                oldPrice.setText(product.getString("price"));
                oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // The image box is half the screen width on each side, for example 540 by 540 on a
            // 1080 pixel wide screen.
            LoadImagewithPicasso.getContext(this).loadImageWithPlaceholder((ImageView) findViewById(R.id.product_image),
                    product.getString("thumb"), getScreenWidth() / 2, getScreenWidth() / 2);
            JSONArray options = product.getJSONArray("options");
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = options.getJSONObject(i);
                TextView label = new TextView(this);
                label.setText(option.getString("name"));
                optionsLayout.addView(label);
                List<String> names = new ArrayList<String>();
                // Names keep the order of "values", so a Spinner position is also an index into
                // that array, which add to cart relies on.
                for (int j = 0; j < option.getJSONArray("values").length(); j++) {
                    names.add(option.getJSONArray("values").getJSONObject(j).getString("name"));
                }
                Spinner values = new Spinner(this);
                values.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
                // The whole option object is kept so add to cart can read its id and values
                // without another lookup.
                values.setTag(option);
                optionsLayout.addView(values);
            }
            // Set only after a successful parse, so until then the review button does nothing.
            findViewById(R.id.writeReview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProductActivity.this, ReviewActivity.class);
                    intent.putExtra("productId", productId);
                    intent.putExtra("productName", product.optString("name"));
                    intent.putExtra("productPrice", shownPrice);
                    intent.putExtra("productURL", product.optString("thumb"));
                    startActivity(intent);
                }
            });
            findViewById(R.id.productContainer).setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            trackException(e, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the badge when coming back, since the cart count may have changed on another
        // screen.
        refreshCartBadge();
    }

    public void addToCartResponse(String backresult) {
        // Assumes progress was created by the add to cart click that sent this request.
        progress.dismiss();
        try {
            JSONObject reply = new JSONObject(backresult);
            Toast.makeText(getApplicationContext(), Html.fromHtml(reply.getString("message")), Toast.LENGTH_SHORT).show();
            String totalCount = reply.getString("total");
            // "total" must begin with the count and a space, so "3 item(s) - $30.00" gives "3";
            // without a space indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which the JSONException catch does not handle.
            totalCount = totalCount.substring(0, totalCount.indexOf(" "));
            shared.edit().putString("cartItems", totalCount).apply();
            refreshCartBadge();
        } catch (JSONException e) {
            trackException(e, this);
        }
    }
}
