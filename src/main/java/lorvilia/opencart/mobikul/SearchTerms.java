/*
 * Checks connectivity, then loads a list of search terms from a SOAP service on a background task
 * and shows each term as a tappable text link whose size follows its weight. onCreate reads the
 * endpoint settings from the "configureView" preferences into static fields, hides the content
 * layout and starts Connection. Connection sends the session id plus a store-id JSON string,
 * parses the reply as a JSON array, and its onPostExecute replaces the spinner with one TextView
 * per term. Tapping a term opens the category grid with that term as an extra. On a SOAP fault the
 * stored session is marked as not logged in and a fresh task renews the session before retrying.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lorvilia.opencart.mobikul.analytics.MobikulApplication;

public class SearchTerms extends BaseActivity {

    static Intent menuIntent;
    private static String                      soapUserName;
    private static String                      NAMESPACE;
    private static String                      URL;
    private static String                      soapPassword;
    SharedPreferences configShared;
    public SharedPreferences.Editor editor;
    static MenuItem itemBell;
    static MenuItem itemCart;
    Object response      = null;
    /**
     * Holds the raw SOAP reply only while doInBackground parses it; its finally block resets it to
     * null on every exit.
     */
    Object mainResponse  = null;
    int screen_width;
    private ProgressBar spinner;
    private SharedPreferences notificationShared;
    /**
     * Written by isOnline and read right after it in onCreate to choose between the offline dialog
     * and the normal screen.
     */
    private boolean isInternetAvailable;
    LinearLayout searchTermsLayout;

    @Override
    public void isOnline() {
        // The flag is false when there is no active network, or when that network is not connected
        // or not available.
        ConnectivityManager conMgr = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
            isInternetAvailable = false;
        } else {
            isInternetAvailable = true;
        }
    }

    @Override
    protected void onResume() {
        // itemCart is static and stays null until a menu has set it, so the badge update is
        // skipped before then; the count comes from "cartItems" and defaults to "0".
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
        // When offline, only the dialog is shown: no content view is set and no request is made.
        // Both buttons share a listener that does nothing, so either one just dismisses the
        // dialog.
        if (!isInternetAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog,int which){
                    switch (which) {
                        default:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable)).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).
                    setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
        } else {
            setContentView(R.layout.activity_search_terms);
            mMobikulApplication = (MobikulApplication) getApplication();
            configShared = getSharedPreferences("configureView", Context.MODE_PRIVATE);
            // Missing settings fall back to namespace "login" and an empty URL. These fields are
            // static, so every instance of this screen shares the last values read.
            NAMESPACE = configShared.getString("NAMESPACE", "login");
            URL = configShared.getString("URL", "");
            soapUserName = configShared.getString("soapUserName", "");
            soapPassword = configShared.getString("soapPassword", "");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.title_activity_search_terms));
            searchTermsLayout = (LinearLayout) findViewById(R.id.searchTermsLayout);
            // Kept hidden until onPostExecute removes the progress bar and reveals it.
            searchTermsLayout.setVisibility(View.GONE);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screen_width = size.x;
            new Connection().execute();
        }
    }

    private class Connection extends AsyncTask<String, String, Object> {
        JSONArray mainObject;

        @Override
        protected String doInBackground(String... arguments) {
            try {
                HttpTransportSE ht = getHttpTransportSE();
                // Renewal happens only after an earlier fault stored "Session_Not_Loggin"; a
                // missing key reads as "5" and skips it.
                boolean renewed = configShared.getString("SESSION_ID", "5").equalsIgnoreCase("Session_Not_Loggin");
                if (renewed) {
                    String session_id = SplashScreen.sessionObj.getSessionId(ht);
                    Singleton.getInstance().setSessionId(session_id);
                    editor = configShared.edit();
                    // Replacing the marker means later tasks skip renewal unless another fault
                    // sets it again.
                    editor.putString("SESSION_ID", "noSessionId");
                    editor.commit();
                }
                SoapObject mainRequest = new SoapObject(NAMESPACE, "mobikulExtrasGetsearchTerms");
                final SoapSerializationEnvelope requestEnvelop = getSoapSerializationEnvelope(mainRequest);
                mainRequest.addProperty("sessionId", Singleton.sessionId);
                JSONObject jo = new JSONObject();
                // Sent as the "attributes" string, for example {"storeId":"1"} when no store is
                // configured.
                jo.put("storeId", configShared.getString("storeId", "1"));
                String jsonAsString = jo.toString();
                PropertyInfo stringArrayPropertyInfo = new PropertyInfo();
                stringArrayPropertyInfo.setName("attributes");
                stringArrayPropertyInfo.setValue(jsonAsString);
                stringArrayPropertyInfo.setType(jsonAsString.getClass());
                mainRequest.addProperty(stringArrayPropertyInfo);
                // Repeat the call until it completes without an I/O error, giving up at the third
                int tries = 0;
                do {
                    try {
                        ht.call(NAMESPACE, requestEnvelop);
                        break;
                    } catch (IOException ex) {
                        Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
                        if (++tries == 3) {
                            return "no";
                        }
                        continue;
                    }
                } while (true);
                try {
                    mainResponse = requestEnvelop.getResponse();
                } catch (SoapFault s) {
                    Log.d("Exception sessionId", s.getMessage());
                    // A fault that follows a renewal ends the task with no further retry, so the
                    // task starts a new one at most once per failure.
                    if (renewed) {
                        return "no";
                    }
                    editor = configShared.edit();
                    editor.putString("SESSION_ID", "Session_Not_Loggin");
                    editor.commit();
                    // The replacement task does the renewal. This task is cancelled, so AsyncTask
                    // calls onCancelled instead of onPostExecute and it does not draw anything.
                    new Connection().execute();
                    cancel(true);
                    return "no";
                }
                String mainResponseAsString = mainResponse.toString();
                // A reply that is not JSON array text throws here; the outer catch turns that into
                // "no".
                mainObject = new JSONArray(mainResponseAsString);
                Log.d("All", mainObject.toString());
                return "yes";
            } catch (Exception e) {
                Log.d("Exception", e.toString());
                return "no";
            } finally {
                mainResponse = null;
            }
        }

        @Override
        protected void onPostExecute (final Object backresult){
            super.onPostExecute(backresult);
            // The result string is not checked. After a failed fetch mainObject is still null, so
            // the length check throws and the catch shows the shop-unreachable toast, after the
            // spinner has been hidden and the layout revealed.
            try {
                spinner = (ProgressBar) findViewById(R.id.main_progress_bar);
                spinner.setVisibility(View.GONE);
                searchTermsLayout.setVisibility(View.VISIBLE);
                LinearLayout searchTermsContainer = (LinearLayout) findViewById(R.id.searchTermsContainer);
                // An empty array shows the error text, and the loop below then adds no views.
                if (mainObject.length() == 0) {
                    Log.d("DEBUG", "NO search item");
                    findViewById(R.id.error_tv).setVisibility(View.VISIBLE);
                }
                 for (int i = 0; i < mainObject.length(); i++) {
                     JSONObject eachTerms = mainObject.getJSONObject(i);
                     TextView searchTerm = new TextView(SearchTerms.this);
                     searchTerm.setPadding(0,3,0,3);
                     searchTerm.setText(eachTerms.getString("term"));
                     // Copied into a final local so the click listener can capture it.
                     final String term = eachTerms.getString("term");
                     searchTerm.setTextColor(Color.parseColor("#3896C3"));
                     searchTermsContainer.addView(searchTerm);
                     // The ratio string divided by 7 becomes the size in scaled pixels, so a ratio
                     // of "70" gives 10sp. A ratio that is not a number throws, which stops adding
                     // the remaining terms and shows the toast.
                     float size = Float.parseFloat(eachTerms.getString("ratio"))/7;
                     searchTerm.setTextSize(size);
                     searchTerm.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // The application's viewCategoryGrid() supplies the target activity
                             // class, which receives the tapped term under "searchTerm".
                             Intent intent = new Intent(SearchTerms.this, mMobikulApplication.viewCategoryGrid());
                             intent.putExtra("searchTerm",term);
                             startActivity(intent);
                         }
                     });
                }
            }catch (Exception e){
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
