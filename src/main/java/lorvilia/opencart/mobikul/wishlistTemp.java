/*
 * Adds one product to the customer's wishlist over SOAP. The constructor reads the endpoint
 * settings from the "configureView" preferences, shows a non-cancellable progress dialog and at
 * once starts Connection3 with the product id. Connection3 renews the session when it is flagged
 * and sends storeId, productId and customerId to mobikulCatalogAddtoWishlist. It retries on I/O
 * errors, and on a SOAP fault it reruns itself once. onPostExecute dismisses the dialog and shows
 * a success or error alert based on the reply's "status". Because it shows a dialog and calls
 * AsyncTask.execute, the object has to be constructed on the UI thread with a context that can
 * host dialogs.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class wishlistTemp {
	/**
	 * These connection settings are static, so every new instance overwrites them for all
	 * instances.
	 */
	static String URL;
	static String NAMESPACE;
	static String soapUserName;
	static String soapPassword;
	public SharedPreferences.Editor editor;
	SharedPreferences configShared;
	Context mContext;
	String productId;
	ProgressDialog progress;
	static JSONObject mainObject;
	Object response = null;
	Object mainResponse = null;
	public Object wishlistResponse;
	private JSONObject wishlistObject;

	public wishlistTemp(Context _context, String pId) {
		mContext = _context;
		productId = pId;
		// A missing NAMESPACE falls back to "login" and a missing URL falls back to "".
		configShared = mContext.getSharedPreferences("configureView", mContext.MODE_PRIVATE);
		NAMESPACE = configShared.getString("NAMESPACE", "login");
		URL = configShared.getString("URL", "");
		soapUserName = configShared.getString("soapUserName", "");
		soapPassword = configShared.getString("soapPassword", "");
		progress = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.please_wait),
				mContext.getResources().getString(R.string.processing_request_response), true);
		progress.setCanceledOnTouchOutside(false);
		
		new Connection3().execute(productId);
	}

	// Wishlist Connection
	class Connection3 extends AsyncTask<String, String, Object> {

		@Override
		protected String doInBackground(String... arguments) {
			try {
				String productId = arguments[0];
				HttpTransportSE httpTransport = getHttpTransportSE();

				// renewed records whether this run fetched a new session. The fault handler uses
				// it to allow only one rerun.
				boolean renewed = configShared.getString("SESSION_ID", "5").equalsIgnoreCase(
						"Session_Not_Loggin");
				if (!renewed) {
				} else {
					String sessionId = SplashScreen.sessionObj.getSessionId(httpTransport);
					Singleton.getInstance().setSessionId(sessionId);
					editor = configShared.edit();
					editor.putString("SESSION_ID", "noSessionId");
					editor.commit();
				}

				SoapObject mainRequest = new SoapObject(NAMESPACE,
						"mobikulCatalogAddtoWishlist");
				SoapSerializationEnvelope envelope = getSoapSerializationEnvelope(mainRequest);
				mainRequest.addProperty("sessionId",Singleton.sessionId);
				/* start prepar data to send json */
				JSONObject jo = new JSONObject();
				SharedPreferences customerDataShared = mContext.getSharedPreferences("customerData", mContext.MODE_PRIVATE);
				
				Log.d("some",customerDataShared.getString("customerId", ""));
				jo.put("storeId", configShared.getString("storeId", "1"));
				jo.put("productId", productId);
				jo.put("customerId", customerDataShared.getString("customerId", ""));
				/* end data prepration to send json */
				String jsonAsString = jo.toString();
				PropertyInfo productInfo = new PropertyInfo();
				productInfo.setName("attributes");
				productInfo.setValue(jsonAsString);
				productInfo.setType(jsonAsString.getClass());
				mainRequest.addProperty(productInfo);
				Boolean flag = false;
				int tries = 0;
				// Gives up after three IOExceptions: failures one and two raise tries to 1 and 2
				// and loop again, and the third makes tries equal 3 and returns "no".
				while (!flag) {
					try {
						httpTransport.call(NAMESPACE, envelope);
						flag = true;
					} catch (IOException ex) {
						Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
						if (++tries == 3) {
							return "no";
						}
					}

				}
				Log.d("aayaya", "adsdfd");
				try {
					wishlistResponse = envelope.getResponse();
				} catch (SoapFault ex1) {

					Log.d("Exception sessionId", ex1.getMessage());
					// A fault right after a fresh session is not retried, which limits the chain
					// to at most two tasks.
					if (renewed) {
						return "no";
					}
					editor = configShared.edit();
					editor.putString("SESSION_ID", "Session_Not_Loggin");
					editor.commit();
					// A cancelled AsyncTask does not get onPostExecute, so the replacement task
					// dismisses the progress dialog and shows the alert.
					cancel(true);
					new Connection3().execute(productId);
					return "no";
				}

				String wishlistResponseAsString = wishlistResponse
						.toString();
				Log.d("Some", wishlistResponseAsString);
				// A reply that is not a JSON object throws here, and the task reports "no".
				wishlistObject = new JSONObject(
						wishlistResponseAsString);
				return ("yes");
			} catch (Exception e) {
				Log.d("Exception", e.toString());
				return ("no");
			}
		}

		@Override
		protected void onPostExecute(Object backresult) {
			super.onPostExecute(backresult);

			progress.dismiss();
			try {
				// Any failed run is forced to status "0". A successful reply without a "status"
				// key yields "", so only a status of "1" counts as success.
				String status = "yes".equals(backresult) ? wishlistObject.optString("status") : "0";
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				if (status.equalsIgnoreCase("1"))
					alert.setTitle("Success");
				else
					alert.setTitle(mContext.getResources().getString(R.string.Error));

				alert.setNegativeButton(
						mContext.getResources().getString(
								android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						});
				alert.setMessage(status.equalsIgnoreCase("1") ? R.string.your_product_is_successfully_added_to_your_wishlist : R.string.cat_wishlist_not_added)
						.show();
			} catch (Exception e) {
				Log.d("Alert lorvilia.opencart.mobikul.JSON ERROR", "" + e);
			}
		}

		private final SoapSerializationEnvelope getSoapSerializationEnvelope(
				SoapObject request) {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// SOAP 1.1 with plain (non-.NET) encoding, using the standard XML Schema and SOAP
			// encoding namespaces.
			envelope.dotNet = false;
			envelope.xsd = "http://www.w3.org/2001/XMLSchema";
			envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
			envelope.setOutputSoapObject(request);
			return envelope;
		}

		private final HttpTransportSE getHttpTransportSE() {
			// The timeout is in milliseconds, so each call waits up to 60 seconds.
			HttpTransportSE ht = new HttpTransportSE(URL, 60000);
			ht.debug = true;
			ht.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");

			return ht;
		}
	}
}
