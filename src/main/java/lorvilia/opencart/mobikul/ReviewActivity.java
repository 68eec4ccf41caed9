/*
 * Shows a product's name, price and square image, lets the user rate it and write a review, and
 * sends that review to the server. onCreate wires a first submit handler that validates name and
 * text, packs them with the star rating and product id as JSON, and hands them to
 * MobikulMakeConnection under the "writeProductReview" action; the reply returns through
 * writeProductReviewResponse. ReviewConnection fetches rating summaries, existing reviews and
 * rating form options over SOAP, and its onPostExecute builds views with createRating,
 * createReview and createForm and replaces the submit handler. StoreCustomersReviewConnection then
 * posts that form using the shared userReviewRating, userReviewRatingID and userInputResponseJSON
 * fields, and both SOAP tasks share the session marker kept in configShared.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

public class ReviewActivity extends BaseActivity {
	/**
	 * Last value chosen on the star bar built in onCreate; it stays 0 until the user touches that
	 * bar, and 0 is what gets sent then.
	 */
	float ReviewPoints;
	SharedPreferences configShared;
	String productId, productName,productURL;
	/**
	 * Summary bars filled by createRating, one per ratingData entry, kept in step with
	 * ratingLabels by index.
	 */
	RatingBar ratePoints[];
	TextView ratingLabels[];
	TableLayout productRatingContainer;
	/**
	 * Assigned on ReviewConnection's background thread and read afterwards in its onPostExecute on
	 * the UI thread.
	 */
	JSONArray ratingData, reviewList;
	Object response = null, mainResponse = null;
	LinearLayout reviewLayout, ReviewsContainer;
	TableRow tableLayout;
	TextView firstReview;
	ArrayList<String> ratingBoxLabels;
	/**
	 * Parallel arrays indexed by rating box position: userReviewRating holds the chosen option
	 * value as a string ("0" when none) and userReviewRatingID holds that option's id, which is
	 * set only when the bar changes.
	 */
	String[] userReviewRating, userReviewRatingID;
	/**
	 * Each entry carries a name, an id and a values array; createForm maps a star count onto that
	 * values array.
	 */
	private JSONArray ratingFormData;
	public SharedPreferences.Editor editor;
	protected ProgressDialog saveReviewProgress;
	/**
	 * Built in the replacement submit handler before StoreCustomersReviewConnection starts, then
	 * read by that task's background thread.
	 */
	protected JSONObject userInputResponseJSON;

    private ProgressBar spinner;
	private int screen_width;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		configShared = getSharedPreferences("configureView", Context.MODE_PRIVATE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// productURL is used with isEmpty below, so the launching Intent has to supply it.
		productId = getIntent().getStringExtra("productId");
		productURL=getIntent().getStringExtra("productURL");
		productName = getIntent().getStringExtra("productName");
		String productPrice = getIntent().getStringExtra("productPrice");
		TextView pName = (TextView) findViewById(R.id.productName);
		pName.setText(Html.fromHtml(productName));

		screen_width=getScreenWidth();
		ImageView img=(ImageView) findViewById(R.id.imageView2);
		// Height equals the screen width, so the image area is a full-width square.
		img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,screen_width));
		if(!productURL.isEmpty()) {
		
			Picasso.with(this).load(productURL).into(img);
		}

		firstReview = (TextView) findViewById(R.id.firstReview);
		firstReview.setVisibility(View.GONE);
		ReviewsContainer = (LinearLayout) findViewById(R.id.allReviewsContainer);

		TextView your_name = (TextView) findViewById(R.id.your_name);
		TextView your_review = (TextView) findViewById(R.id.your_review);
		TextView your_rating = (TextView) findViewById(R.id.your_rating);

		// A local bar, separate from the ratePoints field array; its value reaches the server only
		// through ReviewPoints set by the listener.
		RatingBar ratePoints = new RatingBar(this);
		// Step size 1 keeps ratings to whole stars, e.g. 4.0 rather than 3.5.
		ratePoints.setStepSize(1);
		ratePoints.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		ratePoints.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				ReviewPoints = rating;
			}
		});
		LinearLayout ratingContainer = (LinearLayout) findViewById(R.id.ratingLayout);
		ratingContainer.addView(ratePoints);

		// Each label gets a red asterisk appended through Html.fromHtml to mark the field as
		// required.
		String text1 = "<B>" + your_name.getText().toString() + "<B><font color=#FF2107>*</font>";
		your_name.setText(Html.fromHtml(text1));
		String text2 = "<B>" + your_rating.getText().toString() + "<B><font color=#FF2107>*</font>";
		your_rating.setText(Html.fromHtml(text2));
		String text3 = "<B>" + your_review.getText().toString() + "<B><font color=#FF2107>*</font>";
		your_review.setText(Html.fromHtml(text3));
		SharedPreferences customerDataShared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
		EditText text = (EditText) findViewById(R.id.your_name_field);
		Button submitButton = (Button) findViewById(R.id.submitReview);

		// First submit handler; it stays in effect unless ReviewConnection's onPostExecute later
		// installs its own listener on the same button.
		submitButton.setOnClickListener(new View.OnClickListener() {
			private String Name;
			private String Review;
			// Reset to true on every click so an earlier failed attempt does not block a corrected
			// one.
			private boolean isFormValidated = true;

			@Override
			public void onClick(View v) {
				EditText NameField = (EditText)findViewById(R.id.your_name_field);
				Name = NameField.getText().toString().trim();
				EditText yourReviewField = (EditText)findViewById(R.id.your_review_field);
				Review = yourReviewField.getText().toString().trim();
				isFormValidated = true;

				// The name is trimmed first, so "  Al  " becomes "Al" with length 2 and is
				// rejected.
				if (Name.matches("") || Name.length() < 3) {
					NameField.setError(getResources().getString(R.string.review_name_must_be_between_3_and_25_characters_));
					isFormValidated = false;
				}
				// Both checks always run, so name and review can show their errors at the same
				// time; a 24-character review fails, a 25-character one passes.
				if (Review.matches("") || Review.length() < 25) {
					yourReviewField.setError(getResources().getString(R.string.review_text_must_be_between_25_and_1000_characters_));
					isFormValidated = false;
				}

				if (isFormValidated) {
					// Dialog opened here is dismissed in writeProductReviewResponse; outside
					// touches cannot cancel it while the request runs.
					progress = ProgressDialog.show(ReviewActivity.this, null, getResources().getString(R.string.loading), true);
					progress.setCanceledOnTouchOutside(false);
					JSONObject jo = new JSONObject();
					try {
						jo.put("name",Name);
						jo.put("text",Review);
						// The rating goes in as a float, e.g. 4.0, straight from the star bar.
						jo.put("rating", ReviewPoints);
						jo.put("product_id", productId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Action name and JSON text travel as the two elements of one String array;
					// the reply is delivered to writeProductReviewResponse.
					new MobikulMakeConnection(ReviewActivity.this).execute(new String[]{"writeProductReview", jo.toString()});
				}
			}
		});
		reviewLayout = (LinearLayout) findViewById(R.id.reviewLayout);
		TextView tv = (TextView) findViewById(R.id.productPrice);
		tv.setText(getResources().getString(R.string.price_)+productPrice);
		new ReviewConnection().execute();
	}

	/**
	 * The progress dialog is dismissed before parsing, so it closes even if the reply is not JSON;
	 * a "message" key shows the text and closes the screen, otherwise the "error" value is shown
	 * and the form stays open for another try.
	 */
	public void writeProductReviewResponse(String backresult){
		try {
			progress.dismiss();
		responseObject = new JSONObject(backresult) ;
		if (responseObject.has("message")) {
			Toast.makeText(getApplicationContext(), "" + responseObject.getString("message"), Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(getApplicationContext(), "" + responseObject.getString("error"), Toast.LENGTH_LONG).show();
		}
	}catch(Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Loads rating summaries, the review list and the rating form options for productId, returning
	 * "yes" on success and "no" on any failure.
	 */
	class ReviewConnection extends AsyncTask<String, String, Object> {
		@Override
		protected String doInBackground(String... arguments) {
			try {
				HttpTransportSE ht = getHttpTransportSE();
				// The "Session_Not_Loggin" marker is written by the fault branch below; seeing it,
				// the task fetches a new session id through SplashScreen.sessionObj, stores it in
				// Singleton, and overwrites the marker so the next call skips the refresh.
				boolean renewed = configShared.getString("SESSION_ID", "5").equalsIgnoreCase("Session_Not_Loggin");
				if (renewed) {
					String session_id = SplashScreen.sessionObj.getSessionId(ht);
					Singleton.getInstance().setSessionId(session_id);
					editor = configShared.edit();
					editor.putString("SESSION_ID", "noSessionId");
					editor.commit();
				}
				// The request carries sessionId plus an "attributes" string holding JSON with
				// storeId (defaulting to "1") and productId.
				SoapObject mainRequest = new SoapObject(NAMESPACE, "mobikulCatalogGetproductratingDetails");
				SoapSerializationEnvelope requestEnvelop = getSoapSerializationEnvelope(mainRequest);
				mainRequest.addProperty("sessionId", Singleton.sessionId);
				JSONObject jo = new JSONObject();
				jo.put("storeId", configShared.getString("storeId", "1"));
				jo.put("productId", productId);
				String jsonAsString = jo.toString();
				PropertyInfo property = new PropertyInfo();
				property.setName("attributes");
				property.setValue(jsonAsString);
				property.setType(jsonAsString.getClass());
				mainRequest.addProperty(property);
				boolean done = false;
				int tries = 0;
				// The call is repeated until it completes without IOException, and the task returns
				// "no" at the third; any other exception escapes to the outer catch and the task
				// returns "no".
				while (!done) {
					try {
						ht.call(NAMESPACE, requestEnvelop);
						done = true;
					} catch (IOException ex) {
						Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
						if (++tries == 3) {
							return "no";
						}

					}
				}
				try {
					mainResponse = requestEnvelop.getResponse();
				} catch (SoapFault e) {
					// session expired: mark it and retry with a fresh session, unless this task's
					// session was fresh already
					Log.d("Exception sessionId", e.getMessage());
					if (renewed) {
						return "no";
					}
					editor = configShared.edit();
					editor.putString("SESSION_ID", "Session_Not_Loggin");
					editor.commit();
					// The replacement task is started before this one cancels itself; because this
					// task is cancelled, AsyncTask skips its onPostExecute, and the new task
					// builds the views once it succeeds.
					new ReviewConnection().execute();
					this.cancel(true);
					return "no";
				}
				// The reply is JSON text that must contain all three arrays; a missing one throws
				// JSONException and the task returns "no".
				String mainResponseAsString = mainResponse.toString();
				JSONObject mainjson = new JSONObject(mainResponseAsString);
				ratingData = mainjson.getJSONArray("ratingData");
				reviewList = mainjson.getJSONArray("reviewList");
				ratingFormData = mainjson.getJSONArray("ratingFormData");
				Log.d("mainResponseAsString"+ super.getClass().getName(), mainResponseAsString);
				Log.d("ratingData"+ super.getClass().getName(), ratingData.toString());
				Log.d("reviewList"+ super.getClass().getName(), reviewList.toString());
				return "yes";
			} catch (Exception e) {
				Log.d("Exception in Review Connection", e.toString());
				return "no";
			}
		}

		@Override
		protected void onPostExecute(Object backresult) {
			super.onPostExecute(backresult);
			try {
				createRating(ratingData.length());
				// With no reviews, the list and the total are hidden and the first-review prompt
				// is shown instead.
				if (reviewList.length() != 0) {
					createReview(reviewList.length());
				} else {
					reviewLayout.setVisibility(View.GONE);
					firstReview.setVisibility(View.VISIBLE);
					TextView Reviews = (TextView) findViewById(R.id.totalReviews);
					Reviews.setVisibility(View.GONE);
					TextView ownReview=(TextView) findViewById(R.id.ownReview);
					ownReview.setTextSize(13);
					firstReview.setTextColor(Color.parseColor("#3399cc"));
				}

				// Labels are collected in ratingFormData order, and createForm and its listeners
				// look them up by that same position.
				ratingBoxLabels = new ArrayList<String>();
				for (int noOfRatingoption = 0; noOfRatingoption < ratingFormData.length(); noOfRatingoption++) {
					ratingBoxLabels.add(ratingFormData.getJSONObject(noOfRatingoption).getString("name"));
				}

				createForm(ratingBoxLabels.size());
				TextView Total = (TextView) findViewById(R.id.totalReviews);
				Total.setText(getResources().getString(R.string.total) + reviewList.length() + getResources().getString(R.string._customer_reviews));
				spinner = (ProgressBar) findViewById(R.id.reviewlistprogress);
				spinner.setVisibility(View.GONE);
				ReviewsContainer.setVisibility(View.VISIBLE);
				Button submitReview = (Button) findViewById(R.id.submitReview);
				// Replaces the listener set in onCreate; from here on, submit checks the tagged
				// rating bars and posts through StoreCustomersReviewConnection instead of
				// MobikulMakeConnection.
				submitReview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Boolean continueToSaveReview = true;
						EditText text = (EditText) findViewById(R.id.sammaryField);
						LinearLayout formLayout = (LinearLayout) findViewById(R.id.formLayout);
						// Stops at the first bar still at zero and shows a single alert, so
						// nothing is sent until every bar has a rating.
						for (int noOfRatingBars = 0; noOfRatingBars < userReviewRatingID.length; noOfRatingBars++) {
							RatingBar ratingBar = (RatingBar) formLayout.findViewWithTag("RatingBar" + noOfRatingBars);
							if (ratingBar.getRating() == 0.0) {
								continueToSaveReview = false;
								AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(ReviewActivity.this);
								dlgAlert.setMessage(R.string.please_select_one_of_each_of_the_ratings);
								dlgAlert.setPositiveButton(getResources().getString(android.R.string.ok), null);
								dlgAlert.setCancelable(true);
								dlgAlert.create().show();
								break;
							}
						}
						if (continueToSaveReview) {
							String[] userReviewData = new String[]{((EditText) findViewById(R.id.your_review_field)).getText().toString(), text.getText().toString(), ((EditText) findViewById(R.id.your_name_field)).getText().toString()};
							JSONArray userReviewRatingJSON = new JSONArray(Arrays.asList(userReviewRating));
							JSONArray userReviewDataJSON = new JSONArray(Arrays.asList(userReviewData));
							JSONArray userReviewRatingIDJSON = new JSONArray(Arrays.asList(userReviewRatingID));
							userInputResponseJSON = new JSONObject();
							JSONObject ratingObject = new JSONObject();
							// Builds an object mapping option id to integer value, e.g. id "1"
							// with value "4" gives {"1":4}; a value that is not numeric is logged
							// and that entry is left out.
							for (int noOfRating = 0; noOfRating < userReviewRatingIDJSON.length(); noOfRating++) {
								try {
									ratingObject.put(userReviewRatingIDJSON.get(noOfRating).toString(), Integer.parseInt(userReviewRatingJSON.get(noOfRating).toString()));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						try {
							userInputResponseJSON.put("id", productId);
							userInputResponseJSON.put("ratings", ratingObject);
							userInputResponseJSON.put("detail", userReviewData[0]);
							userInputResponseJSON.put("title", userReviewData[1]);
							userInputResponseJSON.put("nickname", userReviewData[2]);
							Log.d("response by user", userInputResponseJSON.toString());
						} catch (JSONException e) {
							Log.d("during onClick userInputResponseJSON", e.getMessage());
							e.printStackTrace();
						}
						new StoreCustomersReviewConnection().execute();
							saveReviewProgress = ProgressDialog.show(ReviewActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
							saveReviewProgress.setCanceledOnTouchOutside(false);
						}
					}
				});
				// Two divider lines are appended under the reviews container.
				ReviewsContainer.addView(line());
				ReviewsContainer.addView(line());

			} catch (Exception e) {
				Log.d("Error onPostExecute", e.toString());
				findViewById(R.id.reviewlistprogress).setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the collected review using the same session-refresh and fault-retry pattern as
	 * ReviewConnection; its payload is read from userInputResponseJSON.
	 */
	class StoreCustomersReviewConnection extends AsyncTask<String, String, Object> {
		private JSONObject StoreCustomersReviewConnectionResponse;
		@Override
		protected String doInBackground(String... arguments) {
			try {
				HttpTransportSE ht = getHttpTransportSE();
				boolean renewed = configShared.getString("SESSION_ID", "5").equalsIgnoreCase("Session_Not_Loggin");
				if (renewed) {
					String session_id = SplashScreen.sessionObj.getSessionId(ht);
					Singleton.getInstance().setSessionId(session_id);
					editor = configShared.edit();
					editor.putString("SESSION_ID", "noSessionId");
					editor.commit();
				}
				SoapObject mainRequest = new SoapObject(NAMESPACE, "mobikulCustomerSaveReview");
				SoapSerializationEnvelope requestEnvelop = getSoapSerializationEnvelope(mainRequest);
				mainRequest.addProperty("sessionId", Singleton.sessionId);
				JSONObject jo = new JSONObject();
				jo.put("storeId", configShared.getString("storeId", "1"));
				jo.put("id", userInputResponseJSON.getString("id"));
				jo.put("ratings", userInputResponseJSON.getJSONObject("ratings"));
				jo.put("detail", userInputResponseJSON.getString("detail"));
				jo.put("title", userInputResponseJSON.getString("title"));
				jo.put("nickname", userInputResponseJSON.getString("nickname"));
				// customerId comes from the customerData preferences and falls back to "" when
				// none is stored.
				jo.put("customerId", getSharedPreferences("customerData", Context.MODE_PRIVATE).getString("customerId", ""));
				Log.d("StoreCustomersReviewConnection", "data send");
				String jsonAsString = jo.toString();
				Log.d("jsonAsString data send is", jsonAsString);
				Log.d("URL", configShared.getString("URL", ""));
				PropertyInfo property = new PropertyInfo();
				property.setName("attributes");
				property.setValue(jsonAsString);
				property.setType(jsonAsString.getClass());
				mainRequest.addProperty(property);
				boolean done = false;
				int tries = 0;
				// The outer try logs anything other than IOException thrown by the loop, and
				// execution then moves on to reading the response; the third IOException ends the
				// task with "no".
				try {
					while (!done) {
						try {
							ht.call(NAMESPACE, requestEnvelop);
							done = true;
						} catch (IOException ex) {
							Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
							if (++tries == 3) {
								return "no";
							}
						}
					}
				} catch (Exception e) {
					Log.d("Robins Ex", e.getMessage());
				}
				try {
					mainResponse = requestEnvelop.getResponse();
				} catch (SoapFault e) {
					// session expired: mark it and retry with a fresh session, unless this task's
					// session was fresh already
					Log.d("Exception sessionId", e.getMessage());
					if (renewed) {
						return "no";
					}
					editor = configShared.edit();
					editor.putString("SESSION_ID", "Session_Not_Loggin");
					editor.commit();
					new StoreCustomersReviewConnection().execute();
					this.cancel(true);
					return "no";
				}
				String mainResponseAsString = mainResponse.toString();
				// Assigned only after a reply parses as JSON, so onPostExecute can use null to
				// mean the save did not succeed.
				StoreCustomersReviewConnectionResponse = new JSONObject(mainResponseAsString);

				Log.d("mainResponseAsString "+ super.getClass().getName(), mainResponseAsString);
				return "yes";
			} catch (Exception e) {
				Log.d("Exception in StoreCustomersReviewConnection", e.toString());
				return "no";
			}
		}
			@Override
			protected void onPostExecute (Object backresult){
				super.onPostExecute(backresult);
				saveReviewProgress.dismiss();
				// When the background work failed, this field is still null and the shop can not be
				// reached toast is shown.
				if (StoreCustomersReviewConnectionResponse != null){
					try {
						Toast.makeText(getApplicationContext(), StoreCustomersReviewConnectionResponse.getString("message"), Toast.LENGTH_SHORT).show();
						LinearLayout formLayout = (LinearLayout) findViewById(R.id.formLayout);
						// Each tagged bar is set back to zero after a successful save, and its
						// change listener then stores "0" again for that box.
						for (int noOfRatingBars = 0; noOfRatingBars < userReviewRatingID.length; noOfRatingBars++) {
							RatingBar ratingBar = (RatingBar) formLayout.findViewWithTag("RatingBar" + noOfRatingBars);
							ratingBar.setRating(0.0f);
						}
					} catch (JSONException e) {
						Log.d("onPostExecute of "+this.getClass().getSimpleName(), e.getMessage());
						e.printStackTrace();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
				}
			}
		}

		/**
		 * Adds one table row per ratingData entry, a ratingCode label beside a small bar showing
		 * ratingValue parsed as a float, e.g. "3.5" shows three and a half stars; the first bad
		 * entry stops the loop and leaves the earlier rows in place.
		 */
		void createRating(int RatingLength) {
			ratingLabels = new TextView[RatingLength];
			ratePoints = new RatingBar[RatingLength];

			productRatingContainer = (TableLayout) findViewById(R.id.productRatingContainer);
			for (int i = 0; i < RatingLength; i++) {
				try {

					JSONObject ratingCodeAndValue = ratingData.getJSONObject(i);
					TableRow tableRow = new TableRow(this);
					tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
					ratingLabels[i] = new TextView(this);
					ratePoints[i] = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);

					ratingLabels[i].setText(ratingCodeAndValue.getString("ratingCode"));
					ratePoints[i].setRating(Float.parseFloat(ratingCodeAndValue.getString("ratingValue")));

					tableRow.addView(ratingLabels[i]);
					tableRow.addView(ratePoints[i]);
					productRatingContainer.addView(tableRow);
				} catch (Exception e) {
					Log.d("ErrorRating", e.toString());
					break;
				}
			}
		}

		/**
		 * Returns a new 2-pixel, full-width grey divider on each call, because one View can be
		 * attached to only one parent.
		 */
		public View line() {
			View v = new View(this);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
			v.setBackgroundColor(Color.parseColor("#9B9B9B"));
			return v;
		}

		/**
		 * For each review it adds an underlined bold title, italic details, a table of label and
		 * star rows, the reviewer, the date and a divider; the first failing review stops the
		 * loop, keeping the reviews already added.
		 */
		public void createReview(int reviewLength) {

			for (int i = 0; i < reviewLength; i++) {
				try {
					JSONObject reviewListAttributes = reviewList.getJSONObject(i);
					TextView title = new TextView(this);
					TextView details = new TextView(this);
					TextView reviewBy = new TextView(this);
					TextView reviewOn = new TextView(this);
					title.setText(reviewListAttributes.getString("title"));
					title.setTextSize(18);
					title.setTypeface(null, Typeface.BOLD);

					title.setPadding(0, 5, 5, 5);
					title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					details.setText(reviewListAttributes.getString("details"));
					details.setTypeface(null, Typeface.ITALIC);
					reviewBy.setText(reviewListAttributes.getString("reviewBy"));
					reviewBy.setTextSize(14);
					reviewBy.setTypeface(null, Typeface.BOLD_ITALIC);
					reviewOn.setText(reviewListAttributes.getString("reviewOn"));
					reviewOn.setPadding(0, 3, 0, 4);
					// The ratings array is read before any view is added, so a review without it
					// adds nothing; a failure inside the rating rows leaves the title, details and
					// partial table already attached.
					JSONArray ratings = reviewListAttributes.getJSONArray("ratings");
					final String reviewId = reviewListAttributes.getString("id");
					title.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(ReviewActivity.this, ReviewDetails.class).putExtra("id", reviewId));
						}
					});
					reviewLayout.addView(title);
					reviewLayout.addView(details);
					TableLayout tableLayout = new TableLayout(this);
					TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
					tableLayout.setLayoutParams(tableParams);
					reviewLayout.addView(tableLayout);
					for (int j = 0; j < ratings.length(); j++) {
						TableRow tableRow = new TableRow(this);
						JSONObject ratingAttributes = ratings.getJSONObject(j);
						TextView ratingLabels = new TextView(this);
						RatingBar ratePoints = new RatingBar(this, null, android.R.attr.ratingBarStyleSmall);
						ratingLabels.setText(ratingAttributes.getString("label"));
						ratingLabels.setPadding(0, 0, 10, 0);
						ratePoints.setRating(Float.parseFloat(ratingAttributes.getString("value")));
						tableRow.addView(ratingLabels);
						tableRow.addView(ratePoints);
						tableLayout.addView(tableRow);
					}
					reviewLayout.addView(reviewBy);
					reviewLayout.addView(reviewOn);
					reviewLayout.addView(line());
				} catch (Exception e) {
					Log.d("Error1111", e.toString());
					break;

				}
			}
		}

	/**
	 * Prefills the nickname field with customerName from the customerData preferences and builds
	 * the rating bars that the submit handler and the reset step later find by tag.
	 */
	private void createForm(int RatingLength) {
		LinearLayout formLayout = (LinearLayout) findViewById(R.id.formLayout);
		TextView your_name = (TextView) findViewById(R.id.your_name);
		TextView view = (TextView) findViewById(R.id.review_title);
		TextView your_review = (TextView) findViewById(R.id.your_review);
		String text1 = "<B>" + your_name.getText().toString() + "<B><font color=#FF2107>*</font>";
		your_name.setText(Html.fromHtml(text1));
		String text3 = "<B>" + your_review.getText().toString() + "<B><font color=#FF2107>*</font>";
		your_review.setText(Html.fromHtml(text3));
		SharedPreferences customerDataShared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
		EditText nicknameField = (EditText) findViewById(R.id.your_name_field);
		nicknameField.setText(customerDataShared.getString("customerName", ""));
		int ratingCount = RatingLength;
		userReviewRating = new String[ratingCount];
		userReviewRatingID = new String[ratingCount];

		for (int noOfRatingoption = 0; noOfRatingoption < ratingCount; noOfRatingoption++) {
			try {
				// "0" marks the box as unrated until the user picks a star count.
				userReviewRating[noOfRatingoption] = "0";
				final TextView ratingLabels = new TextView(this);
				RatingBar ratePoints = new RatingBar(this);
				// The tag must match the "RatingBar" + index lookup used by the submit check and
				// the post-save reset.
				ratePoints.setTag("RatingBar" + noOfRatingoption);
				ratePoints.setStepSize(1);
				ratingLabels.setText(ratingBoxLabels.get(noOfRatingoption));
				ratingLabels.setTypeface(null, Typeface.BOLD);
				ratingLabels.setTextSize(15);
				ratePoints.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				// A final copy of the loop index, so the listener can refer to its own box.
				final int boxIndex = noOfRatingoption;
				ratePoints.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						// Finds the ratingFormData entry whose name matches this box's label; n
						// stars picks values[n - 1], e.g. 3 stars reads index 2, and zero stars
						// stores "0".
						for (int x = 0; x < ratingFormData.length(); x++) {
							try {
								JSONObject ratingFormDataObj = ratingFormData.getJSONObject(x);
								if (ratingFormDataObj.getString("name").equals(ratingBoxLabels.get(boxIndex))) {
									userReviewRatingID[boxIndex] = ratingFormDataObj.getString("id");
									if (rating != 0.0) {
										userReviewRating[boxIndex] = ratingFormDataObj.getJSONArray("values").getString((int) rating - 1);
									} else {
										userReviewRating[boxIndex] = "0";
									}
								}
							} catch (JSONException e) {
								Log.d("Exception in create form onRatingChanged", e.getMessage());
								e.printStackTrace();
							}
						}
					}
				});
				formLayout.addView(ratingLabels);
				formLayout.addView(ratePoints);
			} catch (Exception e) {
				Log.d("Error111", e.toString());
				// Any failure stops building the form and skips the divider added below.
				return;
			}
		}
		// A divider is added under the reviews container once the form boxes are built.
		ReviewsContainer.addView(line());
	}
}
