/*
 * onResume sends "getProducts" with the search term and the comma-joined ids of the checked
 * filters; getProductsResponse puts the returned products into the list and stores the returned
 * "filters" array in LayeredNavigation.layernavigation, which that screen reads when the filter
 * button opens it. Because every resume refetches, filters changed there take effect when the user
 * comes back. A tapped row opens the product screen class given by the application, passing the id
 * and name under the extra keys ProductActivity reads.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/**
 * The product grid: all products, or those matching the "searchTerm" extra, narrowed by the
 * filters checked in the layered navigation. It reloads whenever it comes back to the front.
 */
public class CategoryActivity extends BaseActivity {
    /** The checked filters of the layered navigation, by filter id. */
    public static HashMap<String, String> filterDataHashMap = new HashMap<String, String>();
    /**
     * Null when the screen is opened without the "searchTerm" extra; the title and Up button are
     * then left unchanged.
     */
    String searchTerm;
    ListView productList;
    ProgressBar spinner;
    View filterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        searchTerm = getIntent().getStringExtra("searchTerm");
        if (searchTerm != null) {
            setTitle(searchTerm);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        productList = (ListView) findViewById(R.id.productList);
        spinner = (ProgressBar) findViewById(R.id.categoryProgress);
        filterButton = findViewById(R.id.layeredNavButton);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CategoryActivity.this, LayeredNavigation.class));
            }
        });
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject product = (JSONObject) parent.getItemAtPosition(position);
                Intent intent = new Intent(CategoryActivity.this, mMobikulApplication.viewProductSimple());
                intent.putExtra("idOfProduct", product.optString("product_id"));
                intent.putExtra("nameOfProduct", product.optString("name"));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCartBadge();
        spinner.setVisibility(View.VISIBLE);
        JSONObject request = new JSONObject();
        try {
            // A null term is sent as an empty string, which asks for the unsearched list.
            request.put("searchTerm", searchTerm == null ? "" : searchTerm);
            // Only the keys, the filter ids, are sent; the map's values are not. With keys "3" and
            // "7" the value is "3,7" or "7,3", since HashMap order is not fixed.
            request.put("filter", TextUtils.join(",", filterDataHashMap.keySet()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new MobikulMakeConnection(this).execute("getProducts", request.toString());
    }

    public void getProductsResponse(String backresult) {
        spinner.setVisibility(View.GONE);
        try {
            responseObject = new JSONObject(backresult);
            JSONArray products = responseObject.getJSONArray("products");
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (int i = 0; i < products.length(); i++) {
                rows.add(products.getJSONObject(i));
            }
            // A new adapter per reply replaces the whole previous list.
            productList.setAdapter(new ProductAdapter(this, rows));
            TextView empty = (TextView) findViewById(R.id.categoryEmpty);
            empty.setText(responseObject.getString("message"));
            // The shop's "message" text is shown only when the product list is empty.
            empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            // Each reply replaces the filter groups, and the filter button is hidden when there
            // are none.
            LayeredNavigation.layernavigation = responseObject.getJSONArray("filters");
            filterButton.setVisibility(LayeredNavigation.layernavigation.length() > 0 ? View.VISIBLE : View.GONE);
        } catch (JSONException e) {
            trackException(e, this);
        }
    }

    class ProductAdapter extends ArrayAdapter<JSONObject> {
        ProductAdapter(Context context, List<JSONObject> rows) {
            super(context, R.layout.item_category_product, rows);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when the list has none to reuse, so every
            // field must be set again below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category_product, parent, false);
            }
            JSONObject product = getItem(position);
            ((TextView) convertView.findViewById(R.id.productName)).setText(product.optString("name"));
            String special = product.optString("special");
            ((TextView) convertView.findViewById(R.id.productPrice)).setText(
                    "false".equals(special) ? product.optString("price") : special);
            // The image box is a quarter of the screen width on each side; on a 1080 pixel wide
            // screen that is 270 by 270.
            LoadImagewithPicasso.getContext(getContext()).loadImageWithPlaceholder(
                    (ImageView) convertView.findViewById(R.id.productImage), product.optString("thumb"),
                    getScreenWidth() / 4, getScreenWidth() / 4);
            return convertView;
        }
    }
}
