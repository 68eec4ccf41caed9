/*
 * Robolectric tests that drive the account screens against a running test shop. Each test logs in
 * as a sample customer, opens a screen, and waits with await until the shop's reply has changed a
 * view. It then compares the shown text with expected strings and checks what the shop stored for
 * that customer. Paging is driven by laying out a list and firing its scroll listener, and
 * shop.stop() is used to check the no-shop paths.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Orders (paging, details, re-order), returns, newsletter, and their error and offline paths. */
public class AccountTest extends ShopTest {
    /**
     * Measuring and laying out 480 px wide and 100000 px tall makes the list create a child view
     * for every loaded row, so getChildAt can reach rows far down, such as the ninth.
     */
    private static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        return list;
    }

    /**
     * Calls the list's own scroll listener with the idle state after layout, instead of a real
     * scroll to the bottom, so the screen asks for its next page.
     */
    private static void scrollToEnd(ListView list) {
        shadowOf(list).getOnScrollListener().onScrollStateChanged(laidOut(list), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void ordersPageOnScrollingAndOpenAnOrdersDetails() {
        logIn("ada@example.com", "secret1");
        MyorderActivity orders = open(MyorderActivity.class, null).get();
        ListView list = loadedList(orders, R.id.myorderLayout);
        assertEquals(10, list.getCount());
        scrollToEnd(list);
        // The first page holds 10 orders and the second brings the remaining 4.
        await(() -> list.getCount() == 14);
        // A further scroll once everything is loaded must start no request: the progress bar stays
        // hidden and pageNumber stays at 2.
        scrollToEnd(list);
        assertEquals(View.GONE, orders.findViewById(R.id.myOrderRequestBar).getVisibility());
        assertEquals(2, orders.pageNumber);
        View newest = list.getChildAt(0);
        assertEquals("Order #10\nDate\n2026-11-11\nCustomer\nAda Lovelace\nTotal\n$245.00\nProducts\n1\nStatus\nShipped\nRe-order\n",
                texts(newest));
        newest.findViewById(R.id.floatingvieworder).performClick();
        Intent intent = next(orders);
        assertEquals("10", intent.getStringExtra("orderId"));
        ViewMyOrderActivity order = open(ViewMyOrderActivity.class, intent).get();
        View details = order.findViewById(R.id.Container);
        await(() -> details.getVisibility() == View.VISIBLE);
        // The products add up to 2 × $120.00 = $240.00, and $5.00 shipping on top gives the
        // $245.00 total that the list row also shows.
        assertEquals("Order #10\nDate added: 2026-11-11\nStatus: Shipped\nRain Jacket (RJ-500): 2 × $120.00 = $240.00\n"
                + "Sub-Total: $240.00\nFlat Shipping Rate: $5.00\nTotal: $245.00\n", texts(details));
    }

    @Test
    public void reOrderPutsTheOrdersItemsInTheCartOrShowsTheShopsMessageAndEndsWithoutAShop() throws Exception {
        logIn("ada@example.com", "secret1");
        MyorderActivity orders = open(MyorderActivity.class, null).get();
        ListView list = laidOut(loadedList(orders, R.id.myorderLayout));
        // Re-ordering order #10 opens the cart and leaves its Rain Jacket, product 5, in customer
        // 1's cart with quantity 2 and no options.
        list.getChildAt(0).findViewById(R.id.reorder).performClick();
        await(() -> shadowOf(orders).peekNextStartedActivity() != null);
        assertEquals(Cart.class.getName(), next(orders).getComponent().getClassName());
        assertEquals("[{\"product_id\":\"5\",\"quantity\":2,\"option\":{}}]", shop.customer("1").getJSONArray("cart").toString());
        // The ninth row's order holds an out-of-stock item, so the shop's message appears in an
        // alert, no screen opens and the cart keeps its single line.
        list.getChildAt(8).findViewById(R.id.reorder).performClick();
        assertEquals("Wool Beanie is not available in the desired quantity or not in stock!", shadowOf(alert()).getMessage());
        assertNull(next(orders));
        assertEquals(1, shop.customer("1").getJSONArray("cart").length());

        shop.stop();
        list.getChildAt(0).findViewById(R.id.reorder).performClick();
        // With the shop stopped, the test waits for the latest dialog to close and checks that
        // still no screen was started.
        await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(next(orders));
    }

    @Test
    public void returnsPageOnScrollingAndOpenAReturnsDetails() {
        logIn("ada@example.com", "secret1");
        ReturnData returns = open(ReturnData.class, null).get();
        ListView list = loadedList(returns, R.id.myReturnList);
        assertEquals(10, list.getCount());
        scrollToEnd(list);
        // Returns page the same way: 10 first, then 2 more.
        await(() -> list.getCount() == 12);
        laidOut(list).getChildAt(0).findViewById(R.id.view).performClick();
        ViewMyReturnActivity details = open(ViewMyReturnActivity.class, next(returns)).get();
        View container = details.findViewById(R.id.Container);
        await(() -> container.getVisibility() == View.VISIBLE);
        assertEquals("Return ID\n#10\nDate added\n2026-11-13\nOrder ID\n#10\nOrder date\n2026-11-11\nProduct\nRain Jacket\nModel\nRJ-500\n"
                + "Quantity\n1\nReason\nOrder Error\nOpened\nNo\nAction\nRefunded\n", texts(container));
    }

    @Test
    public void aReturnWithNoActionShowsAnEmptyActionAndAnUnknownReturnCloses() {
        logIn("ada@example.com", "secret1");
        ViewMyReturnActivity details = open(ViewMyReturnActivity.class,
                new Intent(context, ViewMyReturnActivity.class).putExtra("returnId", "3")).get();
        View container = details.findViewById(R.id.Container);
        await(() -> container.getVisibility() == View.VISIBLE);
        // Return 3 has no action, so its value view is empty while its comments follow the Action
        // label; return 99 is unknown and its screen closes with the shop's message as a toast.
        assertEquals("", ((TextView) details.findViewById(R.id.actionValue)).getText().toString());
        assertTrue(texts(container).endsWith("Action\nComments\nThe zip was broken.\n"));
        ViewMyReturnActivity unknown = open(ViewMyReturnActivity.class,
                new Intent(context, ViewMyReturnActivity.class).putExtra("returnId", "99")).get();
        await(unknown::isFinishing);
        assertEquals("Return not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newsletterChoiceIsSavedAndShownAgain() throws Exception {
        logIn("ada@example.com", "secret1");
        NewsLetterSubsActivity screen = open(NewsLetterSubsActivity.class, null).get();
        await(() -> screen.findViewById(R.id.newsletterContainer).getVisibility() == View.VISIBLE);
        // Customer 1 starts subscribed; choosing No and saving must reach the shop as newsletter 0
        // and show No after reopening.
        assertTrue(((RadioButton) screen.findViewById(R.id.yes)).isChecked());
        screen.findViewById(R.id.no).performClick();
        screen.findViewById(R.id.saveSubscription).performClick();
        AlertDialog message = alert();
        assertTrue(shadowOf(message).getMessage().toString().contains("successfully updated"));
        // Pressing the dialog's negative button must close the screen.
        message.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await(screen::isFinishing);
        assertEquals(0, shop.customer("1").getInt("newsletter"));
        NewsLetterSubsActivity again = open(NewsLetterSubsActivity.class, null).get();
        await(() -> again.findViewById(R.id.newsletterContainer).getVisibility() == View.VISIBLE);
        assertFalse(((RadioButton) again.findViewById(R.id.yes)).isChecked());
    }

    @Test
    public void loggedOutOrNothingToListShowsTheShopsMessage() {
        MyorderActivity orders = open(MyorderActivity.class, null).get();
        // Logged out, each list screen starts the login screen and still shows the shop's own
        // message for its list.
        assertEquals(LoginActivity.class.getName(), next(orders).getComponent().getClassName());
        TextView error = (TextView) orders.findViewById(R.id.error_tv);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Please log in to see your orders.", error.getText().toString());
        ReturnData returns = open(ReturnData.class, null).get();
        assertEquals(LoginActivity.class.getName(), next(returns).getComponent().getClassName());
        View list = returns.findViewById(R.id.myReturnContainerList);
        await(() -> texts(list).contains("Please log in to see your returns."));
        // This customer has no orders, so the orders screen shows the shop's empty message.
        logIn("alan@example.com", "enigma42");
        MyorderActivity none = open(MyorderActivity.class, null).get();
        TextView noOrders = (TextView) none.findViewById(R.id.error_tv);
        await(() -> noOrders.getVisibility() == View.VISIBLE);
        assertEquals("You have not made any previous orders!", noOrders.getText().toString());
    }

    @Test
    public void offlineScreensShowTheirDialogAndSendNothing() {
        for (Class<? extends Activity> screen : java.util.Arrays.asList(MyorderActivity.class, ReturnData.class, NewsLetterSubsActivity.class)) {
            openOffline(screen, null);
        }
        // No session cookie was stored, so no reply from the shop came back while offline.
        assertNull(context.getSharedPreferences("configureView", Context.MODE_PRIVATE).getString("SHOP_COOKIE", null));
    }
}
