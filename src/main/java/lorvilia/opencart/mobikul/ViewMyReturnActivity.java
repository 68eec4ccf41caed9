/*
 * Shows the details of one product return. onCreate reads the return id from the launching intent,
 * hides Container and sends a getReturnInfo request carrying {"return_id": id} through
 * MobikulMakeConnection. getReturnInfoResponse takes a JSON reply string, copies its fields into
 * the layout's text views and only then reveals Container and hides the progress bar. Any server
 * error flag or parse failure shows a toast and closes the activity.
 */
package lorvilia.opencart.mobikul;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

public class ViewMyReturnActivity extends BaseActivity {
	LinearLayout Container;
	public JSONArray returnInfo;
	private ActionBar actionBar;
	ProgressBar spinner;
	public String returnId;	 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_my_return);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent receivedIntent = getIntent();
		Bundle b = receivedIntent.getExtras();
		
		// The launching intent must carry extras with a "returnId" string; without any extras b is
		// null and this call throws.
		returnId = b.getString("returnId");
		
		
		Container = (LinearLayout) findViewById(R.id.Container);
		// Kept hidden until getReturnInfoResponse has filled every field, so a partly filled
		// screen is never shown.
		Container.setVisibility(View.GONE);

		JSONObject jo = new JSONObject();

		try {
			// If put throws, the failure is only printed and the request still goes out without a
			// return_id key.
			jo.put("return_id", returnId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		MobikulMakeConnection connection = new MobikulMakeConnection(
				ViewMyReturnActivity.this);
		connection.execute("getReturnInfo", jo.toString());
	}

	public void getReturnInfoResponse(String backresult) {

		
		try {
			// Stored in the inherited responseObject field rather than a local variable.
			this.responseObject = new JSONObject(backresult);
			// optString yields "" when "error" is absent, so a reply with no error key is treated
			// as a success.
			if (responseObject.optString("error").equals("1")) {
				Toast.makeText(this, responseObject.getString("message"), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			// Ids are shown with a leading "#", so a return_id of 12 is shown as "#12".
			String tempText = "#" + responseObject.getString("return_id");
			((TextView)findViewById(R.id.return_id)).setText(Html.fromHtml(tempText));
			tempText = responseObject.getString("date_added");
			((TextView)findViewById(R.id.date_added)).setText(Html.fromHtml(tempText));
			tempText = "#" + responseObject.getString("order_id");
			((TextView)findViewById(R.id.order_id)).setText(Html.fromHtml(tempText));
			tempText = responseObject.getString("date_ordered");
			((TextView)findViewById(R.id.order_date)).setText(Html.fromHtml(tempText));
			((TextView)findViewById(R.id.product_name)).setText(
					responseObject.getString("product"));
			((TextView)findViewById(R.id.model)).setText(
					responseObject.getString("model"));
			((TextView)findViewById(R.id.quantity)).setText(
					responseObject.getString("quantity"));
			((TextView)findViewById(R.id.reasonValue)).setText(
					responseObject.getString("reason"));
			((TextView)findViewById(R.id.openedValue)).setText(
					responseObject.getString("opened"));
			// The server can send the literal string "null" for an action that has not been set
			// yet; that case shows an empty field instead of the word.
			if(!(responseObject.getString("action").equals("null"))){
			((TextView)findViewById(R.id.actionValue)).setText(
					responseObject.getString("action"));
			}else{
				((TextView)findViewById(R.id.actionValue)).setText(
						"");
				
			}
			// An empty comment hides the whole comments block rather than showing an empty value.
			if(!(responseObject.getString("comment").equals(""))){
			((TextView)findViewById(R.id.return_comments_value)).setText(
					responseObject.getString("comment"));
			}else{
			findViewById(R.id.return_comments_layput).setVisibility(View.GONE);	
			}
			
			// The spinner is hidden only on this success path; the error paths close the activity
			// instead.
			spinner = (ProgressBar) findViewById(R.id.signupprogress);
			spinner.setVisibility(View.GONE);
			Container.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Log.d("Exception", ex.toString());
			Toast.makeText(this, R.string.shop_unreachable, Toast.LENGTH_LONG).show();
			finish();

		}
	}
}
