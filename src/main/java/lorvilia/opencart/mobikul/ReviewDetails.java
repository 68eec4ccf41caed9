/*
 * Fetches one product review from a SOAP service and shows its image, product name, per-criterion
 * ratings, date, text and average rating. onCreate checks connectivity, reads the service
 * namespace, URL and credentials from the configureView preferences, takes the review id from the
 * "id" extra, records the screen width and starts a Connection task. The task's background step
 * manages the session id, sends a mobikulCustomerGetreviewDetail call with a JSON attributes
 * string and parses the reply into mainObject, which onPostExecute then uses to fill the layout.
 * On a SOAP fault with an existing session, the task marks the session stale, starts a new task
 * and cancels itself.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ReviewDetails extends BaseActivity {
    String Id;
    JSONObject mainObject;
    public SharedPreferences.Editor editor;
    SharedPreferences configShared;
    /**
     * Static, so every instance shares them. onCreate sets both before the task starts, and the
     * transport and request read them.
     */
    private static String NAMESPACE = "", URL = "";
    private ProgressBar spinner;
    int screen_width;
    Object response = null;
    Object mainResponse = null;
    String soapUserName, soapPassword;
    /**
     * Written by isOnline below and read by onCreate to choose between the dialog and loading.
     */
    private boolean isInternetAvailable;
    Integer websiteId = 1;
    Intent intent;
    MenuItem itemBell, itemCart;

    @Override
    public void isOnline() {
        // No active network counts as offline; otherwise the network must be both connected and
        // available.
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null) {
            isInternetAvailable = false;
        } else {
            isInternetAvailable = netInfo.isConnected() && netInfo.isAvailable();
        }
    }

    @Override
    protected void onResume() {
        // While itemCart is null the badge update is skipped. Otherwise the badge shows the
        // cartItems count from customerData, defaulting to "0".
        if (itemCart != null) {
            SharedPreferences customerDataShared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
            Utils.setBadgeCount(this, icon, customerDataShared.getString("cartItems", "0"));
        }
        super.onResume();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnline();
        if (!isInternetAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();

        } else {
            setContentView(R.layout.activity_review_details);
            configShared = getSharedPreferences("configureView", Context.MODE_PRIVATE);
            NAMESPACE = configShared.getString("NAMESPACE", "login");
            URL = configShared.getString("URL", "");
            soapUserName = configShared.getString("soapUserName", "");
            soapPassword = configShared.getString("soapPassword", "");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Intent intent = getIntent();
            Bundle data = intent.getExtras();
            // The review id must arrive as the "id" string extra; with no extras, data is null and
            // this call throws.
            Id = data.getString("id");
            LinearLayout containerLayout = (LinearLayout) findViewById(R.id.layoutContainer);
            containerLayout.setVisibility(View.GONE);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Width in pixels, sent as "width" in the request attributes.
            screen_width = size.x;
            new Connection().execute();
        }
    }

    private class Connection extends AsyncTask<String, String, Object> {
        @Override
        protected String doInBackground(String... arguments) {
            String check = "yes";
            try {
                HttpTransportSE ht = getHttpTransportSE();
                // SESSION_ID defaults to "5". Only the marker Session_Not_Loggin triggers fetching
                // a new session id, which is stored in Singleton. The preference is then set to
                // noSessionId, so a later SOAP fault is again treated as a stale session.
                String sessionName = configShared.getString("SESSION_ID", "5");
                if (sessionName.equalsIgnoreCase("Session_Not_Loggin")) {
                    String session_id = SplashScreen.sessionObj.getSessionId(ht);
                    Singleton.getInstance().setSessionId(session_id);
                    editor = configShared.edit();
                    editor.putString("SESSION_ID", "noSessionId");
                    editor.commit();
                }
                SoapObject mainRequest = new SoapObject(NAMESPACE, "mobikulCustomerGetreviewDetail");
                SoapSerializationEnvelope requestEnvelop = getSoapSerializationEnvelope(mainRequest);
                // Read from Singleton's static field, which the branch above sets whenever a new
                // session was fetched.
                mainRequest.addProperty("sessionId", Singleton.sessionId);
                // With default preferences the attributes string looks like
                // {"storeId":"1","websiteId":"1","reviewId":<id>,"width":<pixels>}.
                JSONObject jo = new JSONObject();
                jo.put("storeId", configShared.getString("storeId", "1"));
                jo.put("websiteId", configShared.getString("websiteId", "1"));
                jo.put("reviewId", Id);
                jo.put("width", screen_width);
                String jsonAsString = jo.toString();
                PropertyInfo property = new PropertyInfo();
                property.setName("attributes");
                property.setValue(jsonAsString);
                property.setType(jsonAsString.getClass());
                mainRequest.addProperty(property);

                // retry until the call completes without an I/O error, giving up at the third
                boolean requestInProcess = true;
                int tries = 0;
                while (requestInProcess) {
                    try {
                        ht.call(NAMESPACE, requestEnvelop);
                        requestInProcess = false;
                    } catch (IOException ex) {
                        Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
                        if (++tries == 3) {
                            return "no";
                        }
                    }
                }
                try {
                    mainResponse = requestEnvelop.getResponse();
                } catch (SoapFault soapFault) {
                    //getting session from server
                    Log.d("Exception sessionId", soapFault.getMessage());
                    // a fresh session faulted too: the fault is not the session's
                    if (sessionName.equalsIgnoreCase("Session_Not_Loggin")) {
                        return "no";
                    }
                    // Marking the session stale makes the new task fetch a fresh session id before
                    // calling again. cancel(true) makes this task skip onPostExecute, so only the
                    // new task fills the screen.
                    editor = configShared.edit();
                    editor.putString("SESSION_ID", "Session_Not_Loggin");
                    editor.commit();
                    new Connection().execute();
                    check = "no";
                    cancel(true);
                    return check;
                }
                String mainResponseAsString = mainResponse.toString();
                Log.d("custom method", mainResponseAsString);
                // This is the object onPostExecute reads; if any earlier step fails it keeps its
                // previous value, which is null on a first run.
                mainObject = new JSONObject(mainResponseAsString);


            } catch (Exception e) {
                // Any other failure, including JSON errors, reports "no"; onPostExecute does not
                // look at this value.
                check = "no";
                Log.d("Exception", e.toString());
            }
            return check;
        }

        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            try {
                // 8 dp in pixels, e.g. 24 px at density 3.0, used for both the padding and the
                // margins of the container.
                int margin = (int) (8 * getResources().getDisplayMetrics().density);
                android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(margin, margin, margin, margin);
                View Container = findViewById(R.id.ContainerReviewDetails);
                Container.setPadding(margin, margin, margin, margin);
                Container.setLayoutParams(layoutParams);

                ImageView productReviewImage = (ImageView) findViewById(R.id.productReviewImage);
                Picasso.with(ReviewDetails.this).load(mainObject.getString("image")).into(productReviewImage);

                TextView reviewProductHeading = (TextView) findViewById(R.id.reviewProductHeading);
                reviewProductHeading.setText(mainObject.getString("name"));

                TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
                RatingBar ratingValue = null;

                JSONArray ratingDataArray = mainObject.getJSONArray("ratingData");
                for (int i = 0; i < ratingDataArray.length(); i++) {
                    JSONObject ratingData = ratingDataArray.getJSONObject(i);

                    TableRow tableRow = new TableRow(ReviewDetails.this);
                    // One row per ratingData entry: a code label beside a small RatingBar.
                    tableLayout.addView(tableRow);
                    TextView label = new TextView(ReviewDetails.this);
                    label.setText(ratingData.getString("ratingCode"));
                    ratingValue = new RatingBar(ReviewDetails.this, null, android.R.attr.ratingBarStyleSmall);
                    // Divided by 20, so a value of 80 shows 4.0 stars and 100 shows 5.0.
                    ratingValue.setRating(Float.parseFloat(ratingData.getString("ratingValue")) / 20);

                    tableRow.addView(label);
                    tableRow.addView(ratingValue);
                }

                TextView reviewDate = (TextView) findViewById(R.id.reviewDate);
                reviewDate.setText(mainObject.getString("reviewDate"));

                TextView reviewDetail = (TextView) findViewById(R.id.reviewDetail);
                reviewDetail.setText(mainObject.getString("reviewDetail"));

                RatingBar averageRating = (RatingBar) findViewById(R.id.averageRating);
                // The overall rating is used as given, without the division applied to the
                // per-criterion values.
                averageRating.setRating(Float.parseFloat(mainObject.getString("rating")));

                spinner = (ProgressBar) findViewById(R.id.signupprogress);
                spinner.setVisibility(View.GONE);

                final LinearLayout containerLayout = (LinearLayout) findViewById(R.id.layoutContainer);
                containerLayout.setVisibility(View.VISIBLE);


            } catch (Exception ex) {
                Log.d("Exception Post", ex.toString());
                findViewById(R.id.signupprogress).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
            }

        }

        private final SoapSerializationEnvelope getSoapSerializationEnvelope(SoapObject request) {
            // SOAP 1.1 envelope with the standard XML Schema and SOAP encoding namespaces and
            // dotNet off; the request object becomes its body.
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.dotNet = false;
            envelope.xsd = "http://www.w3.org/2001/XMLSchema";
            envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
            envelope.setOutputSoapObject(request);
            return envelope;
        }

        private final HttpTransportSE getHttpTransportSE() {
            // A new transport for each task, with a 60000 ms timeout and debug on.
            HttpTransportSE ht = new HttpTransportSE(URL, 60000);
            ht.debug = true;
            ht.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
            return ht;
        }
    }
}
