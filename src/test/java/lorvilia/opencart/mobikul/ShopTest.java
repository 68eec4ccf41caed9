package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import lorvilia.opencart.shop.ShopServer;

/** Base of the tests: a fresh shop stand-in on a free port, and the app's settings pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTest {
    protected ShopServer shop;
    protected Context context;

    @Before
    public void startShop() throws Exception {
        shop = new ShopServer(new File("stubs/shop"));
        shop.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("configureView", Context.MODE_PRIVATE).edit()
                .putString("URL", shop.baseUrl() + "soap")
                .putString("JSON_URL", shop.baseUrl() + "api/")
                .putString("NAMESPACE", "urn:shop")
                .putString("soapUserName", "mobile")
                .putString("soapPassword", "mobile-api-key")
                .putString("storeId", "1")
                .commit();
        CategoryActivity.filterDataHashMap.clear();
        Singleton.getInstance().setSessionId(null);
    }

    @After
    public void stopShop() {
        shop.stop();
    }

    /** Stores a logged-in customer as LoginActivity does, and logs the shop session in too. */
    protected void logIn(String email, String password) {
        LoginActivity login = submitLogin(email, password);
        await(login::isFinishing);
    }

    /** Opens the login screen, types the email and password and clicks the login button. */
    protected static LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** The customer settings that LoginActivity and the cart keep. */
    protected SharedPreferences customer() {
        return context.getSharedPreferences("customerData", Context.MODE_PRIVATE);
    }

    /** Leaves the session marker that a SOAP fault stores, as an earlier run may have left it. */
    protected void staleSession() {
        context.getSharedPreferences("configureView", Context.MODE_PRIVATE).edit().putString("SESSION_ID", "Session_Not_Loggin").commit();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens the screen with no network; its latest dialog must say the internet is unavailable. */
    protected <T extends Activity> T openOffline(Class<T> screen, Intent intent) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ShadowAlertDialog.reset();
        T activity = open(screen, intent).get();
        assertEquals(context.getString(R.string.intenet_unavailable),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        return activity;
    }

    /** The list with the given id, once its adapter is set. */
    protected static ListView loadedList(Activity screen, int id) {
        ListView list = (ListView) screen.findViewById(id);
        await(() -> list.getAdapter() != null);
        return list;
    }

    /** Waits for the latest dialog to be a showing one that is not a progress dialog, and returns it. */
    protected static AlertDialog alert() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper until the condition holds, letting the app's background work go on. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The next activity the given one started, or null. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every visible text under a view, one per line. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
