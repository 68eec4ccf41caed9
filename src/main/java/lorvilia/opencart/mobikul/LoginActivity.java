/*
 * A click sends the e-mail and password as a "login" request; loginResponse handles the reply. Any
 * "error" other than "0" shows the shop's message and keeps the screen open; otherwise the
 * customer's id, name, e-mail and cart count go into the "customerData" preferences and the screen
 * closes, returning to whatever opened it.
 */
package lorvilia.opencart.mobikul;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/** Logs the customer in with e-mail and password; the screens that need a customer open it. */
public class LoginActivity extends BaseActivity {
    EditText email;
    EditText password;
    TextView error;
    ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        email = (EditText) findViewById(R.id.login_email);
        password = (EditText) findViewById(R.id.login_password);
        error = (TextView) findViewById(R.id.login_error);
        spinner = (ProgressBar) findViewById(R.id.login_progress);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local body that hides the inherited empty jo, so the shared one is never
                // changed.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("email", email.getText().toString());
                    jo.put("password", password.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clears the message of a previous failed attempt before the new one.
                error.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                new MobikulMakeConnection(LoginActivity.this).execute("login", jo.toString());
            }
        });
    }

    public void loginResponse(String backresult) {
        spinner.setVisibility(View.GONE);
        try {
            responseObject = new JSONObject(backresult);
            // Compared as a string, so only exactly "0" counts as success.
            if (!responseObject.getString("error").equals("0")) {
                error.setText(responseObject.getString("message"));
                error.setVisibility(View.VISIBLE);
                return;
            }
            // Every field is read before commit, so a reply missing any of them leaves nothing
            // saved and the user still logged out.
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean("isLoggedIn", true);
            editor.putString("customerId", responseObject.getString("customer_id"));
            // Stored as first name, a space, then last name, for example "Ann Lee".
            editor.putString("customerName", responseObject.getString("firstname") + " " + responseObject.getString("lastname"));
            editor.putString("customerEmail", responseObject.getString("email"));
            editor.putString("cartItems", responseObject.getString("cartItems"));
            // commit writes synchronously, so the values are on disk before the screen closes.
            editor.commit();
            finish();
        } catch (JSONException e) {
            trackException(e, this);
        }
    }
}
