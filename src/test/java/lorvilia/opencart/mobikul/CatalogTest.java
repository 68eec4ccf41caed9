/*
 * Robolectric tests for the catalogue screens against a running test shop. Each test opens a
 * screen and waits until the shop's reply shows. It then checks the views, the intents the screen
 * starts, and the shop data or customer preferences that changed. Several tests end by stopping
 * the shop and checking that the screen still reacts, and the grid's cart badge is read directly
 * through Utils.BadgeDrawable's count field.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The catalogue: grid and search, filters, popular search terms, the product screen, the wishlist. */
public class CatalogTest extends ShopTest {
    /**
     * The cart size as saved in the customer preferences, or "" when nothing has been saved yet.
     */
    private String cartItems() {
        return customer().getString("cartItems", "");
    }

    private Intent product(String id) {
        return new Intent(context, ProductActivity.class).putExtra("idOfProduct", id);
    }

    /**
     * getShortClassName gives ".ProductActivity" for a class in the app's package, so dropping the
     * first character leaves "ProductActivity".
     */
    private static String screenOf(Intent intent) {
        return intent.getComponent().getShortClassName().substring(1);
    }

    @Test
    public void searchListsTheMatchesCountsTheTermAndARowOpensTheProduct() throws Exception {
        CategoryActivity screen = open(CategoryActivity.class, new Intent(context, CategoryActivity.class).putExtra("searchTerm", "shoes")).get();
        ListView products = loadedList(screen, R.id.productList);
        assertEquals(1, products.getAdapter().getCount());
        // The search is recorded by the shop: its count for "shoes" stands at 5 afterwards.
        assertEquals(5, shop.data.getJSONObject("search_terms").getInt("shoes"));
        products.performItemClick(null, 0, 0);
        Intent product = next(screen);
        assertEquals("ProductActivity", screenOf(product));
        // Tapping the only row opens product 3, passing both its id and name.
        assertEquals("3", product.getStringExtra("idOfProduct"));
        assertEquals("Trail Running Shoes", product.getStringExtra("nameOfProduct"));
    }

    @Test
    public void checkedFiltersNarrowTheGrid() {
        ActivityController<CategoryActivity> grid = open(CategoryActivity.class, new Intent(context, CategoryActivity.class));
        ListView products = loadedList(grid.get(), R.id.productList);
        grid.get().findViewById(R.id.layeredNavButton).performClick();
        LayeredNavigation filters = open(LayeredNavigation.class, next(grid.get())).get();
        ListView groups = (ListView) filters.findViewById(R.id.filterGroups);
        ViewGroup shown = (ViewGroup) filters.findViewById(R.id.item_detail_container);
        // Filter checkboxes are tagged with filter ids; group 0 holds Green, tagged "2".
        groups.performItemClick(null, 0, 0);
        await(() -> texts(shown).contains("Green"));
        // Checking 2, then 1 twice, leaves 1 unchecked again, so after adding 5 from the second
        // group only 2 and 5 remain in the shared filter map.
        shown.findViewWithTag("2").performClick();
        shown.findViewWithTag("1").performClick();
        shown.findViewWithTag("1").performClick();
        groups.performItemClick(null, 1, 1);
        await(() -> texts(shown).contains("Winter"));
        shown.findViewWithTag("5").performClick();
        // The map's keys are copied into a TreeSet so their order is fixed for the comparison.
        assertEquals("[2, 5]", new java.util.TreeSet<String>(CategoryActivity.filterDataHashMap.keySet()).toString());
        // Coming back to group 0 must redraw Green as checked and bold, so the choice survives
        // switching groups.
        groups.performItemClick(null, 0, 0);
        await(() -> texts(shown).contains("Green"));
        CheckBox green = (CheckBox) shown.findViewWithTag("2");
        assertTrue(green.isChecked());
        assertEquals(Typeface.BOLD, green.getTypeface().getStyle());
        // Pausing and resuming the grid reloads it with the chosen filters, which leave only the
        // Rain Jacket.
        grid.pause().resume();
        await(() -> products.getAdapter().getCount() == 1);
        assertTrue(texts(products).contains("Rain Jacket"));
    }

    @Test
    public void popularTermsAreSizedByRatioAndOpenTheGrid() {
        SearchTerms screen = open(SearchTerms.class, null).get();
        LinearLayout terms = (LinearLayout) screen.findViewById(R.id.searchTermsContainer);
        // Four terms are shown; the second and third are jacket and lantern.
        await(() -> terms.getChildCount() == 4);
        TextView jacket = (TextView) terms.getChildAt(1);
        TextView lantern = (TextView) terms.getChildAt(2);
        assertEquals("jacket lantern", jacket.getText() + " " + lantern.getText());
        float sp = screen.getResources().getDisplayMetrics().scaledDensity;
        // getTextSize returns pixels, so the expected 28 sp and 12 sp sizes are multiplied by
        // scaledDensity.
        assertEquals(28 * sp, jacket.getTextSize(), 0.01);
        assertEquals(12 * sp, lantern.getTextSize(), 0.01);
        // Tapping a term opens the grid searching for that term.
        jacket.performClick();
        Intent grid = next(screen);
        assertEquals("CategoryActivity", screenOf(grid));
        assertEquals("jacket", grid.getStringExtra("searchTerm"));
    }

    @Test
    public void noPopularTermsShowsTheEmptyTextAndWithoutAShopTheSpinnerStops() throws Exception {
        // With no terms the empty text shows; with the shop stopped, the only check is that the
        // spinner stops.
        shop.data.put("search_terms", new org.json.JSONObject());
        SearchTerms screen = open(SearchTerms.class, null).get();
        await(() -> screen.findViewById(R.id.error_tv).getVisibility() == View.VISIBLE);
        shop.stop();
        SearchTerms down = open(SearchTerms.class, null).get();
        await(() -> down.findViewById(R.id.main_progress_bar).getVisibility() == View.GONE);
    }

    @Test
    public void productScreenAddsToCartAndWishlistAndOpensTheReview() throws Exception {
        logIn("alan@example.com", "enigma42");
        ActivityController<CategoryActivity> grid = open(CategoryActivity.class, new Intent(context, CategoryActivity.class));
        // The grid is opened and paused first so that resuming it later redraws its cart badge
        // from the saved count.
        await(() -> grid.get().itemCart != null);
        grid.pause();
        ProductActivity screen = open(ProductActivity.class, product("3")).get();
        await(() -> screen.findViewById(R.id.productContainer).getVisibility() == View.VISIBLE);
        String shown = texts(screen.findViewById(R.id.productContainer));
        assertTrue(shown, shown.contains("Trail Running Shoes\n$89.99\nLight shoes"));
        ((Spinner) ((ViewGroup) screen.findViewById(R.id.productOptions)).getChildAt(1)).setSelection(1);
        screen.findViewById(R.id.addToCart).performClick();
        // The add is finished once the saved cart size reads "1".
        await(() -> "1".equals(cartItems()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Trail Running Shoes"));
        grid.resume();
        // The badge layer must now be the BadgeDrawable for "1".
        assertEquals("1", ((Utils.BadgeDrawable) ((LayerDrawable) grid.get().itemCart.getIcon()).findDrawableByLayerId(R.id.ic_badge)).count);
        assertEquals("{\"10\":\"102\"}", shop.customer("2").getJSONArray("cart").getJSONObject(0).getJSONObject("option").toString());
        // Even after staleSession, the wishlist add succeeds and stores product 3 for customer 2.
        staleSession();
        screen.findViewById(R.id.addToWishlist).performClick();
        AlertDialog added = alert();
        assertEquals("Success", shadowOf(added).getTitle().toString());
        assertEquals("[\"3\"]", shop.customer("2").getJSONArray("wishlist").toString());
        screen.findViewById(R.id.writeReview).performClick();
        Intent review = next(screen);
        assertEquals("ReviewActivity", screenOf(review));
        // The review screen gets the product's id, name and price as separate extras, plus its
        // image address.
        assertEquals("3 Trail Running Shoes $89.99", review.getStringExtra("productId") + " "
                + review.getStringExtra("productName") + " " + review.getStringExtra("productPrice"));
        assertTrue(review.getStringExtra("productURL").endsWith("/image/red.png"));
    }

    @Test
    public void aSpecialIsShownBeforeTheStruckPriceAndWithoutACustomerOrAShopTheWishlistRefuses() {
        ProductActivity screen = open(ProductActivity.class, product("5")).get();
        await(() -> screen.findViewById(R.id.productContainer).getVisibility() == View.VISIBLE);
        // Product 5 has a special: $99.00 is the price and $120.00 is shown struck through.
        assertEquals("$99.00", ((TextView) screen.findViewById(R.id.productPrice)).getText().toString());
        TextView old = (TextView) screen.findViewById(R.id.productOldPrice);
        assertEquals("$120.00", old.getText().toString());
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Without a logged-in customer the wishlist refuses with an error alert; with the shop
        // stopped, a new alert, told apart from the first by identity, gives the same message.
        screen.findViewById(R.id.addToWishlist).performClick();
        AlertDialog refused = alert();
        assertEquals(context.getString(R.string.Error), shadowOf(refused).getTitle().toString());
        assertEquals(context.getString(R.string.cat_wishlist_not_added), shadowOf(refused).getMessage().toString());
        shop.stop();
        screen.findViewById(R.id.addToWishlist).performClick();
        await(() -> alert() != refused);
        assertEquals(context.getString(R.string.cat_wishlist_not_added), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void wishlistListsAddsToCartAndRemovesAfterAConfirm() throws Exception {
        logIn("ada@example.com", "secret1");
        MyWishlistActivity screen = open(MyWishlistActivity.class, new Intent(context, MyWishlistActivity.class)).get();
        LinearLayout items = (LinearLayout) screen.findViewById(R.id.mywishlistLayout);
        await(() -> items.getChildCount() == 3);
        String shown = texts(items);
        // In-stock items without options offer Add to cart; the Rain Jacket's special shows both
        // prices and a View details button.
        assertTrue(shown, shown.contains("Canvas Backpack\nStock: In Stock\n$45.00\nAdd to cart"));
        assertTrue(shown, shown.contains("Rain Jacket\nStock: In Stock\n$99.00\n$120.00\nView details"));
        TextView old = (TextView) items.getChildAt(2).findViewById(R.id.price);
        assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        View first = items.getChildAt(0);
        first.findViewById(R.id.name).performClick();
        assertEquals("1", next(screen).getStringExtra("idOfProduct"));
        // Adding the backpack sets the saved cart size to "1" and names it in a toast.
        first.findViewById(R.id.addToCart).performClick();
        await(() -> "1".equals(cartItems()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Canvas Backpack"));
        // Removing needs the confirm; the screen then restarts itself, the shop keeps products 3
        // and 5, and the reloaded list has two rows.
        first.findViewById(R.id.removeFromWishlist).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertEquals("[\"3\",\"5\"]", shop.customer("1").getJSONArray("wishlist").toString());
        MyWishlistActivity reloaded = open(MyWishlistActivity.class, next(screen)).get();
        LinearLayout left = (LinearLayout) reloaded.findViewById(R.id.mywishlistLayout);
        await(() -> left.getChildCount() == 2);
    }

    @Test
    public void aProductWithOptionsOpensItsScreenInsteadOfAddingToCart() {
        logIn("ada@example.com", "secret1");
        MyWishlistActivity screen = open(MyWishlistActivity.class, null).get();
        LinearLayout items = (LinearLayout) screen.findViewById(R.id.mywishlistLayout);
        await(() -> items.getChildCount() == 3);
        // Product 3 has options, so Add to cart opens its screen instead and the cart stays at
        // "0".
        items.getChildAt(1).findViewById(R.id.addToCart).performClick();
        Intent product = next(screen);
        assertEquals("ProductActivity", screenOf(product));
        assertEquals("3", product.getStringExtra("idOfProduct"));
        assertEquals("0", cartItems());
    }

    @Test
    public void loggedOutTheWishlistOpensTheLoginAndAddingAsksToLogIn() {
        MyWishlistActivity screen = open(MyWishlistActivity.class, null).get();
        assertEquals("LoginActivity", screenOf(next(screen)));
        TextView empty = (TextView) screen.findViewById(R.id.emptyText);
        await(() -> empty.getVisibility() == View.VISIBLE);
        logIn("ada@example.com", "secret1");
        // With the session kept but isLoggedIn cleared, the list still loads, but adding to cart
        // asks to log in and the dialog's confirm opens the login screen.
        customer().edit().putBoolean("isLoggedIn", false).commit();
        MyWishlistActivity stale = open(MyWishlistActivity.class, null).get();
        // The login screen this open starts is taken first, so the final check sees the one
        // started from the dialog.
        next(stale);
        LinearLayout items = (LinearLayout) stale.findViewById(R.id.mywishlistLayout);
        await(() -> items.getChildCount() == 3);
        items.getChildAt(0).findViewById(R.id.addToCart).performClick();
        AlertDialog ask = alert();
        assertEquals(context.getString(R.string.you_are_not_logged_in_please_login_to_continue), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(stale).peekNextStartedActivity() != null);
        assertEquals("LoginActivity", screenOf(next(stale)));
    }

    @Test
    public void anEmptyWishlistShowsTheShopsMessage() {
        logIn("alan@example.com", "enigma42");
        MyWishlistActivity screen = open(MyWishlistActivity.class, null).get();
        TextView empty = (TextView) screen.findViewById(R.id.emptyText);
        await(() -> empty.getVisibility() == View.VISIBLE);
        // A customer with an empty wishlist sees the shop's own message.
        assertEquals("Your wish list is empty.", empty.getText().toString());
    }
}
