/*
 * Activity on the review layout that talks to the store over SOAP. onCreate starts
 * ReviewConnection, which sends a mobikulCatalogGetproductratingDetails request and stores the
 * reply's ratingData, reviewList and ratingFormData arrays in fields.
 * StoreCustomersReviewConnection saves a review built from userInputResponseJSON through
 * mobikulCustomerSaveReview. Before sending, it renews the session when SESSION_ID is flagged as
 * not logged in. On success it toasts the server message and resets the form's rating bars. The
 * tasks share state through configShared, editor, mainResponse and the review fields, which are
 * filled on the background thread.
 */
package lorvilia.opencart.mobikul;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class temp extends BaseActivity  {
	LinearLayout ReviewsContainer;
	TableRow tableLayout;
	LinearLayout reviewLayout;
	RatingBar ratePoints[];
	float ReviewPoints;
	TableLayout productRatingContainer;
	JSONArray reviewList;
	TextView ratingLabels[];
	TextView firstReview;
	JSONArray ratingData;
	String productId;
	String productName;
	String productURL;
	protected ProgressDialog saveReviewProgress;
	protected JSONObject userInputResponseJSON;
	SharedPreferences configShared;
	public SharedPreferences.Editor editor;
	private ProgressDialog progress;
	private ProgressBar spinner;
	Object response=null;
	Object mainResponse = null;
	private JSONArray ratingFormData;
	ArrayList<String> ratingBoxLabels;
	/**
	 * userReviewRatingID's length sets how many tagged rating bars are reset after a review is
	 * saved.
	 */
	String[] userReviewRating, userReviewRatingID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
	
		// The fetch runs off the UI thread. The JSON arrays it stores are assigned from the
		// background thread.
		new ReviewConnection().execute();
	}

	class ReviewConnection extends AsyncTask<String, String, Object> {

		@Override
		protected String doInBackground(String... arguments) {
			try {
				HttpTransportSE httpTransport = getHttpTransportSE();
				SoapObject androidRequest = new SoapObject(
						BaseActivity.NAMESPACE,
						"mobikulCatalogGetproductratingDetails");
				SoapSerializationEnvelope envelope = getSoapSerializationEnvelope(androidRequest);

				JSONObject jo = new JSONObject();
				jo.put("some", "data");
				String jsonAsString = jo.toString();
				PropertyInfo productInfo = new PropertyInfo();
				productInfo.setName("attributes");
				productInfo.setValue(jsonAsString);
				productInfo.setType(jsonAsString.getClass());
				androidRequest.addProperty(productInfo);

				httpTransport.call(BaseActivity.NAMESPACE, envelope);
				// The SOAP body is expected to be a JSON object as text with ratingData,
				// reviewList and ratingFormData arrays. If any of them is missing, getJSONArray
				// throws and the task returns "no".
				mainResponse = envelope.getResponse();
				String mainResponseAsString = mainResponse.toString();
				JSONObject mainjson = new JSONObject(mainResponseAsString);
				ratingData = mainjson.getJSONArray("ratingData");
				reviewList = mainjson.getJSONArray("reviewList");

				ratingFormData = mainjson.getJSONArray("ratingFormData");
				// super.getClass() still returns the runtime class, so the tag ends in
				// "temp$ReviewConnection".
				Log.d("mainResponseAsString" + super.getClass().getName(),
						mainResponseAsString);
				Log.d("ratingData" + super.getClass().getName(),
						ratingData.toString());
				Log.d("reviewList" + super.getClass().getName(),
						reviewList.toString());

				// The "yes"/"no" result is handed to onPostExecute as backresult.
				return ("yes");

			} catch (Exception e) {
				Log.d("Exception in Review Connection", e.toString());
			}
			return "no";
		}

		@Override
		protected void onPostExecute(Object backresult) {
			super.onPostExecute(backresult);

		}
	}
	

	class StoreCustomersReviewConnection extends
			AsyncTask<String, String, Object> {
		private JSONObject StoreCustomersReviewConnectionResponse;

		@Override
		protected String doInBackground(String... arguments) {
			try {
				HttpTransportSE httpTransport = getHttpTransportSE();

				// The default "5" means a missing SESSION_ID is treated as a live session. Only
				// the marker "Session_Not_Loggin" (ignoring case) triggers fetching a new session
				// id, which is stored in Singleton and then recorded as "noSessionId".
				if (!configShared.getString("SESSION_ID", "5").equalsIgnoreCase(
						"Session_Not_Loggin")) {
				} else {
					String sessionId = SplashScreen.sessionObj.getSessionId(httpTransport);
					Singleton.getInstance().setSessionId(sessionId);
					editor.putString("SESSION_ID", "noSessionId");
					editor.commit();
				}

				SoapObject mainRequest = new SoapObject(
						BaseActivity.NAMESPACE, "mobikulCustomerSaveReview");
				SoapSerializationEnvelope envelope = getSoapSerializationEnvelope(mainRequest);
				mainRequest.addProperty("sessionId",
						Singleton.sessionId);

				JSONObject jo = new JSONObject();
				jo.put("storeId", configShared.getString("storeId", "1"));
				// Every key read from userInputResponseJSON must be present; getString and
				// getJSONObject throw on a missing key, which ends in the outer catch with "no".
				jo.put("id", userInputResponseJSON.getString("id"));
				jo.put("ratings", userInputResponseJSON.getJSONObject("ratings"));
				jo.put("detail", userInputResponseJSON.getString("detail"));
				jo.put("title", userInputResponseJSON.getString("title"));
				jo.put("nickname", userInputResponseJSON.getString("nickname"));
				SharedPreferences customerShared = getSharedPreferences("customerData", MODE_PRIVATE);
				jo.put("customerId", customerShared.getString("customerId", ""));

				Log.d("StoreCustomersReviewConnection", "data send");
				String jsonAsString = jo.toString();
				
				Log.d("jsonAsString data send is", jsonAsString);

				Log.d("URL", configShared.getString("URL", ""));
				PropertyInfo productInfo = new PropertyInfo();
				productInfo.setName("attributes");
				productInfo.setValue(jsonAsString);
				productInfo.setType(jsonAsString.getClass());
				mainRequest.addProperty(productInfo);
				try {
					Boolean flag = false;
					// Repeats the call on every IOException with no attempt limit. Any other
					// exception leaves the loop through the catch below, and the code still goes
					// on to read the envelope.
					while (!flag) {
						try {
							httpTransport.call(BaseActivity.NAMESPACE, envelope);
							flag = true;
						} catch (IOException ex) {
							Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
						}

					}
				} catch (Exception ex) {
					Log.d("Amans Ex", ex.getMessage());
				}
				try {
					// A SoapFault is taken to mean the session expired. SESSION_ID is flagged,
					// this task is cancelled and a fresh task is started; that task renews the
					// session at the check above before sending again.
					mainResponse = envelope.getResponse();
				} catch (SoapFault ex1) {
					Log.d("Exception sessionId", ex1.getMessage());
					editor=configShared.edit();
					editor.putString("SESSION_ID", "Session_Not_Loggin");
					editor.commit();
					cancel(true);
					new StoreCustomersReviewConnection().execute();
					return "no";
				}

				String mainResponseAsString = mainResponse.toString();
				StoreCustomersReviewConnectionResponse = new JSONObject(
						mainResponseAsString);

				Log.d("mainResponseAsString " + super.getClass().getName(),
						mainResponseAsString);
				return ("yes");
			} catch (Exception ex) {
				Log.d("Exception in StoreCustomersReviewConnection",
						ex.toString());
				return ("no");
			}
		}

		@Override
		protected void onPostExecute(Object backresult) {
			super.onPostExecute(backresult);
			// The response object stays null when doInBackground failed before parsing, so nothing
			// is shown in that case.
			if (null != StoreCustomersReviewConnectionResponse) {
				try {
					
					Toast.makeText(
							getApplicationContext(),
							StoreCustomersReviewConnectionResponse
									.getString("messsage"), Toast.LENGTH_SHORT)
							.show();

					LinearLayout formLayout = (LinearLayout) findViewById(R.id.formLayout);

					// Rating bars are found by tag "RatingBar" plus their index. With three rating
					// ids, RatingBar0, RatingBar1 and RatingBar2 are set back to zero.
					for (int r = 0; r < userReviewRatingID.length; r++) {
						RatingBar ratingBar = (RatingBar) formLayout
								.findViewWithTag("RatingBar" + r
										);
						ratingBar.setRating(0f);

					}
					

				} catch (JSONException e) {

					Log.d("onPostExecute of " + getClass().getSimpleName(),
							e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	
}
