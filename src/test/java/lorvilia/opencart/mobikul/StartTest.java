/*
 * Each test drives real app screens under Robolectric against the ShopServer that ShopTest starts
 * on a free port, and uses await to pump the main looper until the app's background replies land.
 * The tests cover the launch from splash to product grid, failed and successful login as seen in
 * the customerData preferences, renewal of a stale SOAP session, the grid's menu navigation, and
 * which handler receives a getProducts reply depending on its page number.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/** The start, the login and the two connections to the shop. */
public class StartTest extends ShopTest {
    @Test
    public void launcherOpensTheGridWithTheShopsProducts() {
        SplashScreen splash = open(SplashScreen.class, null).get();
        // The next started activity is read only after the splash has finished, so the intent it
        // launched is already recorded.
        await(splash::isFinishing);
        Intent grid = next(splash);
        assertEquals(CategoryActivity.class.getName(), grid.getComponent().getClassName());
        // The grid is opened with the splash's own intent, so any extras the splash set also reach
        // CategoryActivity.
        CategoryActivity screen = open(CategoryActivity.class, grid).get();
        ListView products = loadedList(screen, R.id.productList);
        // Six rows are expected, the product count the shop's data under stubs/shop gives the
        // grid.
        assertEquals(6, products.getAdapter().getCount());
        assertTrue(texts(products).contains("Canvas Backpack"));
    }

    @Test
    public void wrongPasswordShowsTheShopsMessageAndStays() {
        // The shop answers a wrong password with error "1" and the text "Warning: No match for
        // E-Mail Address and/or Password.", which the check below looks for.
        LoginActivity login = submitLogin("ada@example.com", "wrong");
        TextView error = (TextView) login.findViewById(R.id.login_error);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("No match"));
        assertFalse(login.isFinishing());
        // A failed login must store nothing for the customer.
        assertFalse(customer().getBoolean("isLoggedIn", false));
    }

    @Test
    public void rightPasswordStoresTheCustomer() {
        logIn("ada@example.com", "secret1");
        SharedPreferences customer = customer();
        assertTrue(customer.getBoolean("isLoggedIn", false));
        // The values "1" and "0" come from the login reply, which takes customer_id from the
        // session and cartItems from the count of the customer's cart array.
        assertEquals("1", customer.getString("customerId", ""));
        assertEquals("Ada Lovelace", customer.getString("customerName", ""));
        assertEquals("ada@example.com", customer.getString("customerEmail", ""));
        assertEquals("0", customer.getString("cartItems", ""));
    }

    @Test
    public void staleSoapSessionIsRenewedAndTheCallRetried() {
        // Seeds a session id that the shop never issued, so the first SOAP call SearchTerms makes
        // uses it.
        Singleton.getInstance().setSessionId("stale");
        SearchTerms screen = open(SearchTerms.class, null).get();
        LinearLayout terms = (LinearLayout) screen.findViewById(R.id.searchTermsContainer);
        // Four children appear only once a call has succeeded, which here means after the session
        // was renewed.
        await(() -> terms.getChildCount() == 4);
        assertNotEquals("stale", Singleton.sessionId);
        assertEquals("noSessionId", context.getSharedPreferences("configureView", Context.MODE_PRIVATE).getString("SESSION_ID", ""));
    }

    @Test
    public void theMenuOpensTheCartTheSearchTermsAndTheAccountScreens() {
        CategoryActivity grid = open(CategoryActivity.class, null).get();
        // items and screens are parallel arrays: entry i of one pairs with entry i of the other,
        // so the two must be changed together.
        int[] items = {R.id.action_cart, R.id.search, R.id.menu_orders, R.id.menu_returns, R.id.menu_wishlist, R.id.menu_newsletter};
        Class<?>[] screens = {Cart.class, SearchTerms.class, MyorderActivity.class, ReturnData.class,
                MyWishlistActivity.class, NewsLetterSubsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(grid).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), next(grid).getComponent().getClassName());
        }
        // Home (the up button) finishes the grid instead of starting another screen.
        shadowOf(grid).clickMenuItem(android.R.id.home);
        assertTrue(grid.isFinishing());
    }

    /**
     * A bare BaseActivity with the two callbacks MobikulMakeConnection can call, each keeping the
     * body it got so the test can see which one was chosen.
     */
    public static class PagedScreen extends BaseActivity {
        String firstPage;
        String laterPage;

        public void getProductsResponse(String body) {
            firstPage = body;
        }

        public void getProductsResponseLazyLoad(String body) {
            laterPage = body;
        }
    }

    @Test
    public void aLaterPageGoesToTheLazyLoadHandler() {
        PagedScreen screen = Robolectric.buildActivity(PagedScreen.class).setup().get();
        // Page 2 must go to getProductsResponseLazyLoad and leave firstPage null; the page 1 call
        // below must then reach getProductsResponse.
        new MobikulMakeConnection(screen).execute("getProducts", "{\"page\":2}");
        await(() -> screen.laterPage != null);
        assertNull(screen.firstPage);
        new MobikulMakeConnection(screen).execute("getProducts", "{\"page\":1}");
        await(() -> screen.firstPage != null);
    }
}
