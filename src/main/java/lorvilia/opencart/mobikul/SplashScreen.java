/*
 * onCreate writes the shop's settings from string resources for any key missing in
 * "configureView", commits them, rereads NAMESPACE and starts the Login task. Login makes the SOAP
 * login call off the main thread; onPostExecute then stores the session id in Singleton and opens
 * the grid screen class given by the application, or, on any failure, hides the spinner, shows an
 * unreachable message and stays. The settings must be committed before the task starts, because
 * the transport and the login request read them.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lorvilia.opencart.mobikul.analytics.MobikulApplication;

/**
 * The launcher: writes the shop's settings into the "configureView" preferences where absent,
 * opens a SOAP session, then opens the product grid.
 */
public class SplashScreen extends BaseActivity {
    /** Opens SOAP sessions; every SOAP caller renews its session through it. */
    static final SoapSession sessionObj = new SoapSession();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        SharedPreferences.Editor editor = configShared.edit();
        // Values already stored are kept, so only the first launch or a missing key takes the
        // resource default.
        putIfAbsent(editor, "URL", R.string.settings_url);
        putIfAbsent(editor, "JSON_URL", R.string.settings_json_url);
        putIfAbsent(editor, "NAMESPACE", R.string.settings_namespace);
        putIfAbsent(editor, "soapUserName", R.string.settings_soap_user);
        putIfAbsent(editor, "soapPassword", R.string.settings_soap_password);
        putIfAbsent(editor, "storeId", R.string.settings_store_id);
        // commit writes synchronously, so the Login task reads the new values.
        editor.commit();
        // BaseActivity.onCreate read NAMESPACE before the defaults were written, so on a first
        // launch it held the "login" fallback until this reread.
        NAMESPACE = configShared.getString("NAMESPACE", "login");
        new Login().execute();
    }

    private void putIfAbsent(SharedPreferences.Editor editor, String key, int value) {
        if (!configShared.contains(key)) {
            editor.putString(key, getString(value));
        }
    }

    private class Login extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... nothing) {
            try {
                // Runs on a background thread, since the SOAP call blocks on the network for up to
                // the 60 second timeout.
                return sessionObj.getSessionId(getHttpTransportSE());
            } catch (Exception e) {
                Log.d("SplashScreen", "login: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String sessionId) {
            if (sessionId == null) {
                findViewById(R.id.splashProgress).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.splashText)).setText(R.string.shop_unreachable);
                return;
            }
            // setSessionId stores the id in the static field that the SOAP calls read.
            Singleton.getInstance().setSessionId(sessionId);
            startActivity(new Intent(SplashScreen.this, mMobikulApplication.viewCategoryGrid()));
            // Closing the splash keeps it out of the back stack, so Back from the grid does not
            // return here.
            finish();
        }
    }

    static class SoapSession {
        /** Makes the SOAP "login" call with the configured API user and returns the session id. */
        String getSessionId(HttpTransportSE ht) throws Exception {
            // This static nested class has no context of its own, so it reads the preferences
            // through the application's static instance.
            SharedPreferences configShared = MobikulApplication.instance
                    .getSharedPreferences("configureView", Context.MODE_PRIVATE);
            // The namespace is used both for the request object and as the SOAP action passed to
            // call.
            SoapObject request = new SoapObject(configShared.getString("NAMESPACE", "login"), "login");
            request.addProperty("username", configShared.getString("soapUserName", ""));
            request.addProperty("apiKey", configShared.getString("soapPassword", ""));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            ht.call(configShared.getString("NAMESPACE", "login"), envelope);
            // The response's text is taken as the session id as it stands; its form is not
            // checked.
            return envelope.getResponse().toString();
        }
    }
}
