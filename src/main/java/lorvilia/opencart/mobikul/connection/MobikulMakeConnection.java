/*
 * Runs one shop request as an AsyncTask: execute takes the action name and a JSON body, and
 * doInBackground posts the body to the configured base URL plus the action and returns the reply
 * text, or null on any failure. Back on the UI thread, onPostExecute either shows an unreachable
 * toast or passes the text to the activity's matching handler. The action and page number are kept
 * in fields between the two steps.
 */
package lorvilia.opencart.mobikul.connection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import lorvilia.opencart.mobikul.R;

/**
 * Posts one JSON action to the shop and hands the reply to the activity's public
 * {@code <action>Response(String)}, or to {@code <action>ResponseLazyLoad(String)} for a later
 * page when the activity has one. The shop's session cookie is kept in the "configureView"
 * preferences, so the shop knows the customer across requests.
 */
public class MobikulMakeConnection extends AsyncTask<String, Void, String> {
    private final Activity activity;
    private final SharedPreferences configShared;
    private String action;
    private int page;

    public MobikulMakeConnection(Activity activity) {
        this.activity = activity;
        configShared = activity.getSharedPreferences("configureView", Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(String... arguments) {
        action = arguments[0];
        try {
            // A body without "page" counts as page 1; a body that is not JSON throws here, before
            // anything is sent.
            page = new JSONObject(arguments[1]).optInt("page", 1);
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    configShared.getString("JSON_URL", "") + action).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            String cookie = configShared.getString("SHOP_COOKIE", null);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            // The body is written and closed before any header or status is read, since reading
            // them is what completes the request.
            OutputStream out = connection.getOutputStream();
            out.write(arguments[1].getBytes("UTF-8"));
            out.close();
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part is kept, e.g. "sid=abc; path=/" is stored as "sid=abc",
                // and that is what goes back in the Cookie header on the next request.
                configShared.edit().putString("SHOP_COOKIE", setCookie.split(";")[0]).commit();
            }
            // A status of 400 or more is read from the error stream, so the shop's JSON error
            // message still reaches the handler.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.d("MobikulMakeConnection", action + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String body) {
        if (body == null) {
            Toast.makeText(activity, R.string.shop_unreachable, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Method handler = null;
            // For a later page, action "X" goes to XResponseLazyLoad when the activity declares
            // one and falls back to XResponse otherwise; page 1 always uses XResponse.
            if (page > 1) {
                try {
                    handler = activity.getClass().getMethod(action + "ResponseLazyLoad", String.class);
                } catch (NoSuchMethodException e) {
                    handler = null;
                }
            }
            if (handler == null) {
                handler = activity.getClass().getMethod(action + "Response", String.class);
            }
            handler.invoke(activity, body);
        } catch (Exception e) {
            // A missing handler, or an exception thrown inside it, is only logged here; the screen
            // gets no other signal.
            Log.e("MobikulMakeConnection", action, e);
        }
    }
}
