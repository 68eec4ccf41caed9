/*
 * Shows one order: onCreate hides the content and posts "getOrderInfo" with the orderId extra, and
 * the reply comes back on the UI thread to getOrderInfoResponse. That method fills the heading
 * lines, appends one row per product and per total, and only then swaps the progress bar for the
 * content.
 */
package lorvilia.opencart.mobikul;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/** One order's details from the shop ("getOrderInfo"): date, status, products and totals. */
public class ViewMyOrderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_my_order);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		findViewById(R.id.Container).setVisibility(View.GONE);
		JSONObject jo = new JSONObject();
		try {
			jo.put("order_id", getIntent().getStringExtra("orderId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The action name picks the callback: the connection looks up getOrderInfoResponse by
		// reflection, so that method must stay public and keep this exact name.
		new MobikulMakeConnection(this).execute("getOrderInfo", jo.toString());
	}

	public void getOrderInfoResponse(String backresult) {
		try {
			responseObject = new JSONObject(backresult);
			// An error reply shows the shop's message and closes the screen; a reply without
			// "error" throws here and ends in the catch, leaving the progress bar showing.
			if (responseObject.getString("error").equalsIgnoreCase("1")) {
				Toast.makeText(this, responseObject.getString("message"), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			((TextView) findViewById(R.id.order_id)).setText(getString(R.string.acc_order_heading, responseObject.getString("order_id")));
			((TextView) findViewById(R.id.order_date)).setText(getString(R.string.acc_order_date, responseObject.getString("date_added")));
			((TextView) findViewById(R.id.order_status)).setText(getString(R.string.acc_order_status, responseObject.getString("status")));
			JSONArray lines = responseObject.getJSONArray("products");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = lines.getJSONObject(i);
				// Each product becomes one text row, e.g. "Rain Jacket (RJ-500): 2 × $120.00 =
				// $240.00".
				addRow(R.id.order_products, getString(R.string.acc_order_line, line.getString("name"), line.getString("model"),
						line.getString("quantity"), line.getString("price"), line.getString("total")));
			}
			JSONArray totals = responseObject.getJSONArray("totals");
			for (int i = 0; i < totals.length(); i++) {
				addRow(R.id.order_totals, getString(R.string.acc_order_total, totals.getJSONObject(i).getString("title"),
						totals.getJSONObject(i).getString("text")));
			}
			// Reached only when every field parsed; a JSONException part way keeps the content
			// hidden, along with any rows already added.
			findViewById(R.id.orderprogress).setVisibility(View.GONE);
			findViewById(R.id.Container).setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			Log.d("Exception", e.toString());
		}
	}

	private void addRow(int list, String text) {
		TextView row = new TextView(this);
		row.setText(text);
		((LinearLayout) findViewById(list)).addView(row);
	}
}
