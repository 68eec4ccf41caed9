/*
 * Drives the app's cart and checkout screens under Robolectric against the shop reached through
 * the inherited shop field, then checks both what the screens show and what the shop stored in
 * shop.data (orders, customers and their carts). The checkout helper fills the shop cart through
 * MobikulMakeConnection, opens Cart and follows the intent it starts into Checkout. After that,
 * account, review and place walk the steps in that order, each waiting on a visibility change
 * before the next click. Views are found by the start of their visible text, so the helpers depend
 * on the labels the screens show. The cart field is shared so tests can check that placing an
 * order also finishes the Cart.
 */
package lorvilia.opencart.mobikul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

/** The cart and every checkout path to the order placed screen, with the shop stand-in. */
public class CheckoutTest extends ShopTest {
    /**
     * Set by checkout() to the Cart screen that started the current Checkout, so tests can check
     * whether placing an order finished it.
     */
    Cart cart;

    /**
     * A bare screen that only gives MobikulMakeConnection an activity to answer. The addToCart
     * reply arrives through addToCartResponse, and the helper waits for reply to become non-null.
     */
    public static class Shopper extends BaseActivity {
        String reply;

        public void addToCartResponse(String body) {
            reply = body;
        }
    }

    /** Puts the products (id, or id:option:value) in the shop's cart through the app's session, opens the Cart and Checkout from it. */
    Checkout checkout(String... products) throws Exception {
        Shopper shopper = Robolectric.buildActivity(Shopper.class).setup().get();
        for (String product : products) {
            // For example "3:10:102" splits into product 3 with option {"10":"102"}, while a plain
            // "1" adds product 1 with no option; every line adds quantity 1.
            String[] part = product.split(":");
            JSONObject line = new JSONObject().put("product_id", part[0]).put("quantity", 1);
            if (part.length > 1) {
                line.put("option", new JSONObject().put(part[1], part[2]));
            }
            // Cleared before each request so that the wait below ends on this product's reply and
            // not on the previous one's.
            shopper.reply = null;
            new MobikulMakeConnection(shopper).execute("addToCart", line.toString());
            await(() -> shopper.reply != null);
        }
        // Opened only after every add has been answered, so the Cart loads the full shop cart; its
        // progress bar going GONE marks the load as done.
        cart = open(Cart.class, null).get();
        await(() -> cart.findViewById(R.id.cartProgress).getVisibility() == View.GONE);
        cart.findViewById(R.id.cartCheckout).performClick();
        // next(cart) is the intent the checkout button started, so Checkout opens with whatever
        // extras the Cart passed.
        Checkout checkout = open(Checkout.class, next(cart)).get();
        await(() -> checkout.findViewById(R.id.main_progress_bar).getVisibility() == View.GONE);
        return checkout;
    }

    /** Clicks the shown view with this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            // The failure lists the texts on screen, so a changed label is easy to spot.
            throw new AssertionError("no " + text + " in\n" + texts(root));
        }
        view.performClick();
    }

    /**
     * Depth-first search in child order that returns the first visible TextView (buttons, check
     * boxes and radio buttons included) whose text starts with the given text. A view that is not
     * VISIBLE hides its whole subtree. Matching on the start of the text lets "Flat Shipping Rate
     * - " match "Flat Shipping Rate - $5.00".
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        // The loop condition also guards the cast, so a leaf view never enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Sets a field's text directly by id inside the form view passed in, which is checkout.child
     * for billing and checkout.childShip for delivery.
     */
    static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    static boolean shown(View root, String text) {
        return find(root, text) != null;
    }

    /** The message of the dialog shown last, or null. */
    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as none, so a wait on dialog() != null ends only while
        // a dialog is showing; a dialog without a message yields the string "null".
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Picks guest or register and fills the account form with a right customer. */
    static View account(Checkout checkout, String method) {
        // Leaves the billing form filled but not submitted, so the caller clicks Continue or first
        // changes fields, as the validation tests do.
        View screen = checkout.checkoutContainer;
        click(screen, method);
        click(screen, "Continue");
        // checkout.child is the billing form inflated for the chosen method, and both it and the
        // billing section must exist before any field can be typed.
        await(() -> checkout.child != null && checkout.billingLayout.getVisibility() == View.VISIBLE);
        type(checkout.child, R.id.firstname, "Mary");
        type(checkout.child, R.id.lastname, "Shelley");
        type(checkout.child, R.id.email_address, "mary@example.com");
        type(checkout.child, R.id.telephone, "555-0199");
        type(checkout.child, R.id.addBookStreetAddValue, "1 Villa Road");
        type(checkout.child, R.id.addBookCityValue, "Bath");
        type(checkout.child, R.id.addBookZipValue, "BA1 1AA");
        return checkout.child;
    }

    /** From the delivery address step (or the billing step when nothing ships) to the order review. */
    static void review(Checkout checkout, String shipping, String payment) {
        View screen = checkout.checkoutContainer;
        // The first Continue submits the address step already on screen. With shipping null, the
        // flow goes straight to the payment methods, as for a cart that needs no delivery.
        click(screen, "Continue");
        if (shipping != null) {
            // Methods arrive from the shop asynchronously, so each option is awaited by its text
            // before it is clicked.
            await(() -> shown(screen, shipping));
            click(screen, shipping);
            click(screen, "Continue");
        }
        await(() -> shown(screen, payment));
        click(screen, payment);
        click(screen, "Continue");
        // The review section turning visible is the sign that the payment step was accepted.
        await(() -> checkout.findViewById(R.id.orderReviewMethod).getVisibility() == View.VISIBLE);
    }

    /** Places the reviewed order; the order placed screen's texts. */
    static String place(Checkout checkout) {
        click(checkout.checkoutContainer, "Confirm order");
        // Waits for Checkout to finish, then builds OrderPlaceActivity from the intent Checkout
        // started, because Robolectric records started activities without launching them.
        await(checkout::isFinishing);
        OrderPlaceActivity placed = Robolectric.buildActivity(OrderPlaceActivity.class, next(checkout)).setup().get();
        return texts(placed.findViewById(android.R.id.content));
    }

    JSONObject lastOrder() throws Exception {
        JSONArray orders = shop.data.getJSONArray("orders");
        // The newest order is the last entry in the array; on an empty list, getJSONObject(-1)
        // throws JSONException.
        return orders.getJSONObject(orders.length() - 1);
    }

    @Test
    public void guestBuysThroughEveryStepToTheOrderPlacedScreen() throws Exception {
        // Two lines: product 1, and product 3 with option 10 set to 102, which the cart shows as
        // Size: 42.
        Checkout checkout = checkout("1", "3:10:102");
        String inCart = texts(cart.findViewById(R.id.cartContainer));
        // The total of 134.99 is 45.00 + 89.99 for the two lines.
        assertTrue(inCart, inCart.contains("Trail Running Shoes\nSize: 42\nQty: 1  Price: $89.99") && inCart.contains("Total\n$134.99"));
        // customer() holds the app's preferences, where cartItems counts the two cart lines.
        assertEquals("2", customer().getString("cartItems", ""));
        View screen = checkout.checkoutContainer;
        assertTrue(shown(screen, "Returning Customer"));
        account(checkout, "Guest Checkout");
        click(screen, "Continue");
        await(() -> checkout.shippingLayout.getVisibility() == View.VISIBLE);
        // The delivery form is prefilled from the billing form that was just submitted.
        assertEquals("Mary", ((TextView) checkout.childShip.findViewById(R.id.addBookfirstnameValue)).getText().toString());
        assertEquals("1 Villa Road", ((TextView) checkout.childShip.findViewById(R.id.addBookStreetAddValue)).getText().toString());
        review(checkout, "Flat Shipping Rate - $5.00", "Cash On Delivery");
        String review = texts(checkout.findViewById(R.id.orderReviewMethod));
        // Adding the flat rate, 134.99 + 5.00 gives the 139.99 total.
        for (String part : new String[]{"Billing address\nMary Shelley, \n1 Villa Road\n Bath Greater London ,BA1 1AA United Kingdom",
                "Shipping address\nMary Shelley", "Shipping method\nFlat Shipping Rate - $5.00", "Payment methods\nCash On Delivery",
                "Canvas Backpack\nPrice: $45.00\nQty: 1\nSubtotal $45.00", "Trail Running Shoes\nSize: 42\nPrice: $89.99",
                "Sub-Total\n$134.99\nFlat Shipping Rate\n$5.00\nTotal\n$139.99"}) {
            assertTrue(review, review.contains(part));
        }
        String placed = place(checkout);
        // Order 15 follows the 14 orders the shop already holds.
        assertTrue(placed, placed.startsWith("Your order has been placed!\nYour order #15 has been successfully processed!"));
        // Placing the order must also finish the Cart that started the Checkout.
        assertTrue(cart.isFinishing());
        JSONObject order = lastOrder();
        // customer_id 0 marks a guest order, and shipping is the 5 charged by the flat rate.
        assertEquals("15 0 Mary Shelley, 1 Villa Road, Bath, Greater London, United Kingdom Flat Shipping Rate Cash On Delivery 5",
                order.getString("order_id") + " " + order.getString("customer_id") + " " + order.getString("shipping_address") + " "
                        + order.getString("shipping_method") + " " + order.getString("payment_method") + " " + order.getInt("shipping"));
        // The second order line is product 3, whose option is stored by name and value.
        assertEquals("[{\"name\":\"Size\",\"value\":\"42\"}]", order.getJSONArray("products").getJSONObject(1).getString("option"));
        // After the order, the app's cart count drops to 0 and a fresh Cart shows only its empty
        // view.
        assertEquals("0", customer().getString("cartItems", ""));
        Cart empty = open(Cart.class, null).get();
        await(() -> empty.findViewById(R.id.cartEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.cartContainer).getVisibility());
    }

    @Test
    public void registeringCreatesTheCustomerAndLogsThemIn() throws Exception {
        Checkout checkout = checkout("2");
        View form = account(checkout, "Register Account");
        type(form, R.id.password, "mary1");
        // The confirmation differs from the password, so the first Continue must stop at the field
        // error.
        type(form, R.id.confirmation, "mary2");
        ((CheckBox) form.findViewById(R.id.is_subscribed)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.tAndC)).setChecked(true);
        click(checkout.checkoutContainer, "Continue");
        assertEquals("Passwords must match", String.valueOf(((TextView) form.findViewById(R.id.confirmation)).getError()));
        type(form, R.id.confirmation, "mary1");
        ((CheckBox) form.findViewById(R.id.tAndC)).setChecked(false);
        click(checkout.checkoutContainer, "Continue");
        assertFalse(checkout.isFormValidated);
        ((CheckBox) form.findViewById(R.id.tAndC)).setChecked(true);
        click(checkout.checkoutContainer, "Continue");
        await(() -> checkout.shippingLayout.getVisibility() == View.VISIBLE);
        // Once registered, the delivery step lists the new customer's saved address and preselects
        // it.
        assertEquals("Mary Shelley, 1 Villa Road, Bath, Greater London, United Kingdom",
                ((Spinner) checkout.findViewById(R.id.shippingAddress)).getSelectedItem());
        // Registration also logs the customer in and stores the new id 4 and their details in the
        // app's preferences.
        assertTrue(customer().getBoolean("isLoggedIn", false));
        assertEquals("4 mary@example.com Mary Shelley", customer().getString("customerId", "") + " "
                + customer().getString("customerEmail", "") + " " + customer().getString("customerName", ""));
        JSONObject created = shop.customer("4");
        // The shop keeps the password as typed, moves the one cart line to the new customer and
        // records the newsletter box as 1.
        assertEquals("mary1 1 1", created.getString("password") + " " + created.getJSONArray("cart").length() + " " + created.getInt("newsletter"));
        review(checkout, "Pick up from store - $0.00", "Cash On Delivery");
        place(checkout);
        // The order carries the new customer's id rather than the guest 0.
        assertEquals("4 Pick up from store", lastOrder().getString("customer_id") + " " + lastOrder().getString("shipping_method"));
    }

    @Test
    public void loggedInCustomerPaysToAnExistingAddressAndShipsToANewOne() throws Exception {
        // A logged-in customer skips the account step, so the checkout opens on the billing
        // address choice.
        logIn("ada@example.com", "secret1");
        Checkout checkout = checkout("5");
        View screen = checkout.checkoutContainer;
        Spinner billing = (Spinner) checkout.findViewById(R.id.billingAddress);
        await(() -> billing.getAdapter() != null);
        // There are two entries, and index 1 is the customer's stored address; selecting it means
        // no billing form has to be filled.
        assertEquals(2, billing.getAdapter().getCount());
        assertEquals("Ada Lovelace, Engines Ltd, 4 Babbage Row, Unit 2, Manchester, Greater Manchester, United Kingdom", billing.getAdapter().getItem(1));
        billing.setSelection(1);
        click(screen, "Continue");
        await(() -> checkout.shippingLayout.getVisibility() == View.VISIBLE);
        // Switches the delivery step to its new-address form, which is prefilled with the
        // customer's name.
        click(screen, "I want to use a new address");
        View form = checkout.childShip;
        assertEquals("Ada", ((TextView) form.findViewById(R.id.addBookfirstnameValue)).getText().toString());
        type(form, R.id.addBookStreetAddValue, "7 Lab Lane");
        type(form, R.id.addBookCityValue, "Oxford");
        type(form, R.id.addBookZipValue, "OX1 1AA");
        Spinner zones = (Spinner) form.findViewById(R.id.statesSpinner);
        await(() -> zones.getAdapter() != null);
        // Zones load after the country, so the adapter is awaited first. The selection reaches
        // checkout.state_idShip asynchronously, and the wait makes sure it is set before the
        // review step submits the address.
        zones.setSelection(2);
        await(() -> "3565".equals(checkout.state_idShip));
        review(checkout, "Flat Shipping Rate - $5.00", "Cash On Delivery");
        place(checkout);
        JSONObject order = lastOrder();
        // Payment uses the stored address and delivery uses the new one, each formatted as a
        // single comma-joined line.
        assertEquals("1|Ada Lovelace, Engines Ltd, 4 Babbage Row, Unit 2, Manchester, Greater Manchester, United Kingdom|"
                        + "Ada Lovelace, 7 Lab Lane, Oxford, Buckinghamshire, United Kingdom",
                order.getString("customer_id") + "|" + order.getString("payment_address") + "|" + order.getString("shipping_address"));
        // The new delivery address is saved to the customer's address book, and the order empties
        // their shop cart.
        assertEquals(3, shop.customer("1").getJSONArray("addresses").length());
        assertEquals(0, shop.customer("1").getJSONArray("cart").length());
    }

    @Test
    public void returningCustomerLogsInWithinTheCheckout() throws Exception {
        // Turning off guest checkout in the shop's store settings hides the guest option, leaving
        // only log-in and register.
        shop.data.getJSONObject("store").put("guest_checkout", false);
        Checkout checkout = checkout("1");
        assertEquals(View.GONE, checkout.findViewById(R.id.checkout_as_guest).getVisibility());
        TextView email = (TextView) checkout.findViewById(R.id.username);
        TextView password = (TextView) checkout.findViewById(R.id.password);
        // With both fields empty, each one gets its own field error.
        click(checkout.checkoutContainer, "Log in");
        assertEquals("Please enter a valid e-mail address", String.valueOf(email.getError()));
        assertEquals("Password must be at least 4 characters", String.valueOf(password.getError()));
        email.setText("ada@example.com");
        password.setText("wrong");
        click(checkout.checkoutContainer, "Log in");
        // The wrong password reaches the shop, its warning shows in a dialog, and nobody is logged
        // in.
        await(() -> dialog() != null);
        assertEquals("Warning: No match for E-Mail Address and/or Password.", dialog());
        assertFalse(customer().getBoolean("isLoggedIn", false));
        password.setText("secret1");
        click(checkout.checkoutContainer, "Log in");
        await(() -> checkout.billingLayout.getVisibility() == View.VISIBLE);
        // A successful log-in hides the method choice and moves on to the billing step with the
        // customer's two addresses.
        assertEquals(View.GONE, checkout.findViewById(R.id.checkout_method_views_layout).getVisibility());
        assertEquals(2, ((Spinner) checkout.findViewById(R.id.billingAddress)).getAdapter().getCount());
        // cartItems 1 shows that the line added before logging in still counts.
        assertEquals("1 ada@example.com Ada Lovelace 1", customer().getString("customerId", "") + " " + customer().getString("customerEmail", "")
                + " " + customer().getString("customerName", "") + " " + customer().getString("cartItems", ""));
    }

    @Test
    public void forgottenPasswordAsksTheShop() {
        // Opens Checkout directly without filling a cart; the forgotten-password link is still on
        // its first step.
        Checkout checkout = open(Checkout.class, null).get();
        await(() -> checkout.findViewById(R.id.main_progress_bar).getVisibility() == View.GONE);
        click(checkout.checkoutContainer, "Forgotten Password");
        // The link opens an input dialog whose positive button validates the e-mail before sending
        // it.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        await(ask::isShowing);
        TextView email = (TextView) ask.findViewById(R.id.user_email);
        email.setText("ada@");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Please enter a valid e-mail address", String.valueOf(email.getError()));
        email.setText("ada@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The shop's answer comes in a second dialog, so the wait is for any dialog other than the
        // input one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("An email with a confirmation link has been sent your email address.", dialog());
    }

    @Test
    public void payPalAndPaytmEndUnpaid() throws Exception {
        logIn("grace@example.com", "cobol59");
        Checkout checkout = checkout("1");
        View screen = checkout.checkoutContainer;
        // The logged-in customer submits the billing choice as shown with a bare Continue.
        click(screen, "Continue");
        await(() -> checkout.shippingLayout.getVisibility() == View.VISIBLE);
        review(checkout, "Flat Shipping Rate - $5.00", "PayPal");
        click(screen, "Pay with PayPal");
        // The PayPal button starts the SDK's PaymentActivity, and the payment parcel holds 50.00:
        // for example, 45.00 for product 1 plus the 5.00 flat rate.
        Intent pay = next(checkout);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        JSONObject payment = ((PayPalPayment) pay.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT)).toJSONObject();
        assertEquals("50.00 USD", payment.getString("amount") + " " + payment.getString("currency_code"));
        // Hands back a cancelled result as the SDK would, which the checkout records as status 1.
        shadowOf(checkout).receiveResult(pay, Activity.RESULT_CANCELED, null);
        assertEquals(1, checkout.status);
        // The payment section's header reopens the payment step so that another method can be
        // picked.
        checkout.findViewById(R.id.paymentInfoHoriLayout).performClick();
        click(screen, "Paytm");
        click(screen, "Continue");
        await(() -> shown(screen, "Pay with Paytm"));
        click(screen, "Pay with Paytm");
        // Neither unpaid attempt may add an order or empty the customer's one-line shop cart.
        assertEquals(14, shop.data.getJSONArray("orders").length());
        assertEquals(1, shop.customer("3").getJSONArray("cart").length());
    }

    /** The device's geocoder: the address of where it is. */
    @Implements(Geocoder.class)
    public static class Place {
        /**
         * Static so that a test can set the result before the screen asks for it; it stays set for
         * any later test that installs this shadow.
         */
        static List<Address> found;

        /**
         * Every lookup answers with found, whatever the coordinates and limit.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    @Test
    @Config(shadows = Place.class)
    public void fetchingTheAddressAsksForTheLocationThenFillsTheForm() throws Exception {
        Checkout checkout = checkout("1");
        View form = account(checkout, "Guest Checkout");
        // A fresh GPS fix set as the last known location, for the fetch to read.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.8977);
        here.setLongitude(-77.0365);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address found = new Address(Locale.US);
        found.setAddressLine(0, "1600 Pennsylvania Avenue");
        found.setLocality("Washington");
        found.setCountryName("United States");
        Place.found = Collections.singletonList(found);
        // Without the permission, the first click only asks for it, with request code 1.
        click(form, "Fetch my address");
        assertEquals(1, shadowOf(checkout).getLastRequestedPermission().requestCode);
        shadowOf(checkout.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not answer permission requests by itself, so the grant is set and the
        // callback is called by hand; the form is then filled from Place.found.
        checkout.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("1600 Pennsylvania Avenue", ((TextView) form.findViewById(R.id.addBookStreetAddValue)).getText().toString());
        assertEquals("Washington", ((TextView) form.findViewById(R.id.addBookCityValue)).getText().toString());
        assertEquals("United States", ((Spinner) form.findViewById(R.id.countrySpinner)).getSelectedItem());
        // The fetch button is disabled once the address has been filled.
        assertFalse(form.findViewById(R.id.fetch_address_button).isEnabled());
    }

    @Test
    public void withoutALocationTheSettingsAreOffered() throws Exception {
        // With the permission already granted but no last known location, the fetch offers the
        // location settings instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Checkout checkout = checkout("1");
        click(account(checkout, "Guest Checkout"), "Fetch my address");
        assertEquals("Turn on location in the settings to fill in your address from where you are.", dialog());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !offer.isShowing());
        // Accepting the offer starts the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(checkout).getAction());
    }

    @Test
    public void theShopsValidationErrorShowsAndTheStepStays() throws Exception {
        Checkout checkout = checkout("1");
        // A two-character telephone is sent to the shop, which rejects it as outside 3 to 32
        // characters; its message shows and the checkout stays on billing.
        type(account(checkout, "Guest Checkout"), R.id.telephone, "12");
        click(checkout.checkoutContainer, "Continue");
        await(() -> dialog() != null);
        assertEquals("Telephone must be between 3 and 32 characters!", dialog());
        assertEquals(View.VISIBLE, checkout.billingLayout.getVisibility());
        assertEquals(View.GONE, checkout.shippingLayout.getVisibility());
    }

    @Test
    public void methodsMustBeChosenEditLinksReopenTheirStepAndBackReturnsToTheCart() throws Exception {
        Checkout checkout = checkout("1");
        View screen = checkout.checkoutContainer;
        account(checkout, "Guest Checkout");
        click(screen, "Continue");
        await(() -> checkout.shippingLayout.getVisibility() == View.VISIBLE);
        // The delivery address is accepted and the shipping methods load next.
        click(screen, "Continue");
        await(() -> shown(screen, "Flat Shipping Rate - "));
        // Continue with no method picked is refused with a dialog, and the same rule holds for
        // payment below.
        click(screen, "Continue");
        assertEquals("Please choose a shipping method", dialog());
        click(screen, "Flat Shipping Rate - ");
        click(screen, "Continue");
        await(() -> shown(screen, "PayPal"));
        click(screen, "Continue");
        assertEquals("Please choose a payment method", dialog());
        // Reopening the delivery step clears the method lists built after it, so the next Continue
        // rebuilds them from the shop.
        checkout.findViewById(R.id.shippingInfoHoriLayout).performClick();
        assertEquals(View.VISIBLE, checkout.shippingLayout.getVisibility());
        assertEquals(0, ((LinearLayout) checkout.findViewById(R.id.shippingMethod)).getChildCount());
        assertEquals(0, ((LinearLayout) checkout.findViewById(R.id.paymentInfo)).getChildCount());
        // Emptying the shop's shipping_methods here makes the next load return the no-options
        // warning.
        shop.data.put("shipping_methods", new JSONArray());
        click(screen, "Continue");
        await(() -> shown(screen, "Warning: No Shipping options are available. Please contact us for assistance!"));
        // With only the warning shown, Continue is refused with its own dialog.
        click(screen, "Continue");
        assertEquals("No shipping method is available for this address", dialog());
        // Reopening billing also hides the shipping method list.
        checkout.findViewById(R.id.billingInfoHoriLayout).performClick();
        assertEquals(View.VISIBLE, checkout.billingLayout.getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.shippingMethod).getVisibility());
        // The test-cards link opens a web page through an intent carrying that address.
        click(screen, "Stripe test cards");
        assertEquals("https://stripe.com/docs/testing", next(checkout).getDataString());
        // Back from the checkout starts a Cart and finishes the Checkout.
        checkout.onBackPressed();
        assertEquals(Cart.class.getName(), next(checkout).getComponent().getClassName());
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void withNothingToShipTheDeliveryStepsAreSkippedAndAnOrderConfirmedElsewhereIsRefused() throws Exception {
        // Marking product 6 as not shipped means the cart needs no delivery, so review is called
        // with no shipping method.
        shop.product("6").put("shipping", false);
        Checkout checkout = checkout("6");
        account(checkout, "Guest Checkout");
        review(checkout, null, "Cash On Delivery");
        String review = texts(checkout.findViewById(R.id.orderReviewMethod));
        assertFalse(review, review.contains("Shipping"));
        // With no shipping line, the 32.00 sub-total is also the total.
        assertTrue(review, review.contains("Sub-Total\n$32.00\nTotal\n$32.00"));
        Shopper elsewhere = Robolectric.buildActivity(Shopper.class).setup().get();
        // A second screen confirms the pending order first, using the id the shop would assign
        // next, as if the order were confirmed from elsewhere.
        new MobikulMakeConnection(elsewhere).execute("confirmOrder", new JSONObject().put("order_id", shop.nextId("orders", "order_id")).toString());
        await(() -> shop.data.optJSONArray("orders").length() == 15);
        // The confirmed order is stored with an empty shipping method, matching a cart that ships
        // nothing.
        assertEquals("", lastOrder().getString("shipping_method"));
        click(checkout.checkoutContainer, "Confirm order");
        // The checkout's own confirm then finds nothing to confirm: a toast warns, and neither
        // Checkout nor Cart finishes.
        await(() -> "Warning: No order to confirm!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(checkout.isFinishing() || cart.isFinishing());
    }

    @Test
    public void offlineTheCheckoutShowsTheDialogAndSendsNothing() {
        openOffline(Checkout.class, null);
        assertEquals("Internet is not available. Please check your connection.", dialog());
        // Offline, no SHOP_COOKIE is stored in the configureView preferences.
        assertNull(context.getSharedPreferences("configureView", Context.MODE_PRIVATE).getString("SHOP_COOKIE", null));
    }
}
