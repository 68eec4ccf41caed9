/*
 * Every screen calls this onCreate first, which loads the "customerData" and "configureView"
 * preferences and the SOAP namespace into fields that subclasses and the SOAP helpers read
 * afterwards. isOnline returns nothing; callers call it and then read isInternetAvailable. The
 * cart badge is drawn from the stored "cartItems" string, which Cart, ProductActivity and
 * LoginActivity rewrite after a server reply before calling refreshCartBadge. The options menu
 * routes its items to the other screens and closes the screen on Up.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lorvilia.opencart.mobikul.analytics.MobikulApplication;

/**
 * Shared base of the app's screens: the customer and settings preferences, the connectivity
 * check, the SOAP transport, and the menu with the cart badge, the search and the account screens.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so every screen shares one value; each onCreate rereads it from "configureView",
     * falling back to "login" when the key is absent.
     */
    static String NAMESPACE;
    public Toolbar toolbar;
    public SharedPreferences shared;
    public SharedPreferences configShared;
    public JSONObject responseObject;
    /** Body of the actions that take no parameters. */
    public JSONObject jo = new JSONObject();
    public boolean isInternetAvailable;
    public MenuItem itemCart;
    public MobikulApplication mMobikulApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
        configShared = getSharedPreferences("configureView", Context.MODE_PRIVATE);
        NAMESPACE = configShared.getString("NAMESPACE", "login");
        mMobikulApplication = (MobikulApplication) getApplication();
    }

    /**
     * The answer goes into isInternetAvailable: false when there is no active network, or when
     * that network is not both connected and available.
     */
    public void isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        isInternetAvailable = netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    public final HttpTransportSE getHttpTransportSE() {
        // The endpoint is the stored "URL", or an empty string before SplashScreen has written
        // one; the timeout is 60000 ms, that is 60 seconds.
        HttpTransportSE ht = new HttpTransportSE(configShared.getString("URL", ""), 60000);
        ht.debug = true;
        ht.setXmlVersionTag("<!--?xml version=\"1.0\" encoding= \"UTF-8\" ?-->");
        return ht;
    }

    /**
     * Builds a SOAP 1.1 envelope with the XML Schema and SOAP encoding namespaces set explicitly;
     * dotNet false keeps ksoap2's default encoding for servers other than .NET.
     */
    public final SoapSerializationEnvelope getSoapSerializationEnvelope(SoapObject request) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = false;
        envelope.xsd = "http://www.w3.org/2001/XMLSchema";
        envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
        envelope.setOutputSoapObject(request);
        return envelope;
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /** Stands in for the analytics service: the exception is only logged. */
    public void trackException(Exception e, Context context) {
        Log.e("trackException", context.getClass().getSimpleName(), e);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        itemCart = menu.findItem(R.id.action_cart);
        // The badge can only be drawn once itemCart exists, so it is drawn here as the menu is
        // built.
        refreshCartBadge();
        return true;
    }

    /** Shows the stored "cartItems" count on the cart icon, once the options menu exists. */
    protected void refreshCartBadge() {
        // itemCart is null until the options menu is created; subclasses call this from onResume,
        // which can run before that, so the badge is then drawn later in onCreateOptionsMenu.
        if (itemCart != null) {
            // The cart icon must be a LayerDrawable or the cast fails; when nothing is stored, the
            // count shown is "0".
            Utils.setBadgeCount(this, (android.graphics.drawable.LayerDrawable) itemCart.getIcon(), shared.getString("cartItems", "0"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Class<?> screen = null;
        // Up finishes this screen; ids not listed here leave screen null and fall through to the
        // default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_cart) {
            screen = Cart.class;
        } else if (id == R.id.search) {
            screen = SearchTerms.class;
        } else if (id == R.id.menu_orders) {
            screen = MyorderActivity.class;
        } else if (id == R.id.menu_returns) {
            screen = ReturnData.class;
        } else if (id == R.id.menu_wishlist) {
            screen = MyWishlistActivity.class;
        } else if (id == R.id.menu_newsletter) {
            screen = NewsLetterSubsActivity.class;
        }
        if (screen == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }
}
