package lorvilia.opencart.mobikul;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        await(login::isFinishing);
    }

    /** Leaves the session marker that a SOAP fault stores, as an earlier run may have left it. */
    protected void staleSession() {
        context.getSharedPreferences("configureView", Context.MODE_PRIVATE).edit().putString("SESSION_ID", "Session_Not_Loggin").commit();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup();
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
