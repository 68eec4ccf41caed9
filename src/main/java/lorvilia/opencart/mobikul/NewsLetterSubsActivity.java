/*
 * Lets a logged-in customer see and change the newsletter subscription. onCreate checks
 * connectivity, sets up the toolbar, hides the form and sends a "getNewsletter" request.
 * getNewsletterResponse pre-selects "yes" when the server reports a subscription, tracks the
 * choice in subscribedValue and wires the save button. Saving shows a progress dialog and sends
 * "setNewsletter"; setNewsletterResponse then dismisses it, shows the server's message and closes
 * the screen when OK is pressed.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

public class NewsLetterSubsActivity extends BaseActivity {
	private ActionBar actionBar;
	Dialog progress;
	private ProgressBar spinner;
	/**
	 * 1 for subscribed, 0 for not; starts at 0, so saving without touching the radio group sends 0
	 * unless the server reported 1.
	 */
	protected int subscribedValue;
	@Override
	public void isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			isInternetAvailable = true;
		} else {
			isInternetAvailable = false;
		}
	}
	@Override
	protected void onResume() {
		if(itemCart!=null){
		SharedPreferences customerDataShared = getSharedPreferences("customerData",Context.MODE_PRIVATE); 
		LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
		Utils.setBadgeCount(this, icon, customerDataShared.getString("cartItems","0"));
		}
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOnline();
		// Offline branch only shows a dialog whose buttons do nothing; no layout is set and no
		// request is made.
		if (!isInternetAvailable) {
			Dialog.OnClickListener dialogClickListener = new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.intenet_unavailable))
			.setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
		} else {
			setContentView(R.layout.activity_news_letter_subs);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			LinearLayout newsletterContainer = (LinearLayout) findViewById(R.id.newsletterContainer);
			newsletterContainer.setVisibility(View.GONE);
			shared = getSharedPreferences("customerData",Context.MODE_PRIVATE);
			Boolean isLoggedIn = shared.getBoolean("isLoggedIn", false);
			// The login screen is started but the newsletter request below is still sent.
			if(!isLoggedIn) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			new MobikulMakeConnection(this).execute("getNewsletter", jo.toString()); 
		}
	}
	public void getNewsletterResponse(String backresult){
		try {
			responseObject = new JSONObject(backresult); 
				// On error "1" nothing happens here, so the form stays hidden and the spinner
				// stays visible.
				if(!responseObject.getString("error").equalsIgnoreCase("1")) {
					// Only the "yes" button is checked here; for any other value no button is set
					// and subscribedValue keeps its current value.
					if(responseObject.getInt("newsletter")==1) {
						RadioButton isSubscribed = (RadioButton) findViewById(R.id.yes);
						isSubscribed.setChecked(true);
						subscribedValue = 1;
					}
					RadioGroup newsletter = (RadioGroup) findViewById(R.id.is_subscribed);
					newsletter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if(checkedId == R.id.yes){
								subscribedValue = 1;
							} else {
								subscribedValue = 0;
							}
							
						}
					});
					Button saveSubscription = (Button) findViewById(R.id.saveSubscription);
					
					saveSubscription.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Kept in the field so setNewsletterResponse can dismiss it; touches
							// outside do not close it.
							progress = ProgressDialog.show(NewsLetterSubsActivity.this,
									 NewsLetterSubsActivity.this.getResources().getString(R.string.please_wait),
									 NewsLetterSubsActivity.this.getResources().getString(R.string.processing_request_response), true);
							progress.setCanceledOnTouchOutside(false); 
							JSONObject jo = new JSONObject();
							try {
								// Sends the current choice, e.g. {"newsletter":1} after "yes" was
								// picked.
								jo.put("newsletter", subscribedValue);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							new MobikulMakeConnection(NewsLetterSubsActivity.this).execute("setNewsletter", jo.toString());
							
						}
					});
					
					spinner = (ProgressBar) findViewById(R.id.newsletterprogress);
					spinner.setVisibility(View.GONE); 
					LinearLayout newsletterContainer = (LinearLayout) findViewById(R.id.newsletterContainer);
					newsletterContainer.setVisibility(View.VISIBLE);
				}
				
		 }
		catch (Exception e) {
			Log.d("Exception", e.toString());
		}
	}
	
	public void setNewsletterResponse(String backresult) {
		try {
			responseObject = new JSONObject(backresult);
			// The error value is read but not used, so the message is shown whether the update
			// succeeded or not; a missing key throws, is logged, and leaves the progress dialog
			// open.
			responseObject.getString("error");
			String message = responseObject.getString("message");
			progress.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(NewsLetterSubsActivity.this);
			// Pressing OK closes the dialog and finishes the activity.
			builder.setNegativeButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					
				}
			});
			builder.setMessage(message).show();
			
			// Hides the spinner and shows the form again behind the message dialog.
			spinner = (ProgressBar) findViewById(R.id.newsletterprogress);
			spinner.setVisibility(View.GONE); 
			LinearLayout newsletterContainer = (LinearLayout) findViewById(R.id.newsletterContainer);
			newsletterContainer.setVisibility(View.VISIBLE);
			
		}
		catch (Exception e) {
			Log.d("Exception", e.toString());
		}
	}

	
}
