/*
 * Runs a step-by-step store checkout screen: the user picks guest, register or login, then gives a
 * billing address, a shipping address, a shipping method and a payment method, reviews the order
 * and places it. Each step puts a "function" key and its fields in a JSON object and sends it to
 * the "checkout" endpoint through MobikulMakeConnection. checkoutResponse parses a JSON reply into
 * mainObject and opens the next section according to which top-level keys it holds: login, guest
 * or register, paymentAddress, shippingAddress, shippingMethods, paymentMethods or continue. Many
 * fields carry state between steps: the checkout-mode flags, the chosen address ids, the shipping
 * and payment codes, the two inflated address forms child and childShip, and the readable address
 * strings shown on the review. The order is placed in one of three ways: a direct "confirmOrder"
 * request, PayPal's PaymentActivity (whose result returns in onActivityResult), or the Paytm SDK.
 */
package lorvilia.opencart.mobikul;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalAuthorization;
import com.paypal.android.sdk.payments.PayPalFuturePaymentActivity;
import com.paypal.android.sdk.payments.PayPalItem;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalPaymentDetails;
import com.paypal.android.sdk.payments.PayPalProfileSharingActivity;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paytm.pgsdk.PaytmMerchant;
import com.paytm.pgsdk.PaytmOrder;
import com.paytm.pgsdk.PaytmPGService;
import com.paytm.pgsdk.PaytmPaymentTransactionCallback;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;
import lorvilia.opencart.mobikul.credentials.PaypalCredentials;

public class Checkout extends BaseActivity {
    /**
     * Static, so its value outlives this activity instance; onResume returns to Cart when it
     * equals 1 and no PayPal confirmation is held in confirm.
     */
    static int FLAG = 0;
    private static final String TAG = "paymentExample";
    /**
     * Tax part of the PayPal payment details. getStuffToBuy assigns it only when paypal_data has a
     * tax entry; otherwise it keeps its previous value, which is null in a fresh activity, and
     * that null is passed into PayPalPaymentDetails.
     */
    private BigDecimal tax;
    PayPalPayment payment;
    /**
     * PayPal line items built by getStuffToBuy: one per product, plus a trailing discount item
     * when paypal_data carries a discount.
     */
    PayPalItem[] items;
    ActionBar actionBar;
    LinearLayout addNewAddress;
    LinearLayout addNewAddressCheckForShip;
    String amount;
    LinearLayout billingLayout;
    /**
     * Set to true by saveData and saveDataForShip before they validate, and set back to false by
     * the first scrollToView call, so among several invalid fields only the first one checked is
     * scrolled to.
     */
    private boolean canScrollOnValidation;
    LinearLayout checkoutContainer;
    /**
     * Billing form placed in addNewAddress. It is the new-address layout for logged-in customers
     * and the create-account layout otherwise, and several replies inflate it again, so saveData,
     * createNewAddress and requiredbillingAddress read whichever instance was assigned last.
     */
    View child;
    /**
     * Shipping form, inflated once in onCreate and kept inside addNewAddressCheckForShip;
     * createNewAddressForShip refills it and saveDataForShip reads it.
     */
    View childShip;
    String city;
    String company;
    /**
     * PayPal confirmation taken from the PaymentActivity result. When it is non-null,
     * callConfirmOrderApi adds its state, id, amount and currency to the confirmOrder request, and
     * onResume does not send the user back to the cart.
     */
    PaymentConfirmation confirm;
    private boolean confirmationPasswordFilled;
    private String country_id;
    String currencyCode;
    public SharedPreferences.Editor editor;
    private String emailAddr;
    String fax;
    /**
     * Readable billing address shown on the order review. saveData builds it from the form;
     * picking an existing spinner entry copies that entry's formatted text instead.
     */
    private String finalBillingAddress;
    /**
     * Readable shipping address for the review. saveDataForShip builds it, picking a spinner entry
     * copies that entry's text, and continueBilling sets it to the billing text when the
     * same-address box is checked.
     */
    private String finalShippingAddress;
    String firstName;
    /**
     * Order id from the 'continue' reply. It is the PayPal invoice number, the Paytm ORDER_ID and
     * the order_id sent to confirmOrder, so those actions depend on the review step having
     * arrived.
     */
    private String incrementId;
    private boolean isInternetAvailable;
    private boolean isLoggedIn;
    /**
     * Checkout mode chosen in onCLickChangeCheckoutMethod; that method never sets both to true.
     * Both are cleared once a reply shows the customer is now logged in, which switches the
     * screens to the saved-address flow.
     */
    private boolean ischeckout_and_register;
    private boolean ischeckout_as_guest;
    String lastName;
    /**
     * Most recent parsed checkout reply. checkoutResponse replaces it on every reply. Listeners
     * created earlier read it when they fire, so they see the newest reply, not the one that built
     * them.
     */
    JSONObject mainObject;
    /**
     * Copy of the reply that held 'continue'; orderReview and getStuffToBuy read products, totals
     * and paypal_data from it.
     */
    JSONObject mainObjectForOrderReview;
    /**
     * Reply that held shippingMethods or paymentMethods, read while the matching section is built.
     */
    JSONObject mainObjectForThreeNFour;
    public Object mainResponse;
    JSONObject shippingQuote;
    private boolean passwordFilled;
    private String paymentName;
    ProgressDialog progress;
    /**
     * Checked id in the billing radio group. If it equals existingAddress, continueBilling sends
     * an existing address id; otherwise it validates and sends the form. Replies and
     * createNewAddress also set it directly.
     */
    private int radioId;
    /**
     * Checked id in the shipping radio group; continueShipping uses it the same way for the
     * shipping address.
     */
    private int radioIdForShip;
    CheckBox sameAsBilling;
    LinearLayout shippingLayout;
    JSONObject shippingMethodData;
    private String shippingMethodlabel;
    RadioGroup shippingMethodsGroup;
    String state;
    Spinner stateDropdown;
    private String state_id;
    int status;
    String streetAdd1;
    String streetAdd2;
    String telephone;
    private String text1;
    String tokenId;
    String zip;
    /**
     * Address id sent with an existing billing address. The selected spinner entry's id replaces
     * it. It becomes the new_address string resource on guest or register replies and when no
     * saved addresses exist.
     */
    private String addressId = "1";
    /**
     * Shipping counterpart of addressId, sent by continueShipping for an existing shipping
     * address.
     */
    private String addressIdShip = "1";
    /**
     * Code of the chosen payment method. Empty means no choice, and then the payment continue
     * button only shows an alert; editBillingInfo, editShippingInfo and onCLickEditCheckoutMethod
     * reset it to empty.
     */
    private String code = "";
    /**
     * Code of the chosen shipping quote, taken from the radio button's tag. While it is empty the
     * continue-to-payment button only shows an alert; the same edit methods reset it.
     */
    private String shippingMethodCode = "";
    /**
     * Result of the last saveData or saveDataForShip call; picking an existing address in either
     * spinner also sets it to true. The new-address branches of the continue buttons send their
     * request only when it is true.
     */
    boolean isFormValidated = false;
    Object response = null;
    /**
     * Set by orderReview when code is pp_standard, pp_express or pp_pro; the place-order button
     * then takes the PayPal path instead of Paytm or a direct confirmation.
     */
    Boolean paypalEnable = false;
    boolean validation = false;

    /**
     * Refreshes the cart badge each time the activity returns to the foreground, and may send the
     * user back to the cart.
     */
    @Override
    public void onResume() {
        super.onResume();
        // itemCart is null until the options menu exists; the badge shows the stored cartItems
        // count, with '0' as the default.
        if (itemCart != null) {
            SharedPreferences customerDataShared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
            Utils.setBadgeCount(this, icon, customerDataShared.getString("cartItems", "0"));
        }
        // With FLAG at 1 and no PayPal confirmation held, the cart is opened again; this method
        // does not finish the current activity.
        if (FLAG == 1 && confirm == null){
            Intent i = new Intent(Checkout.this, Cart.class);
            startActivity(i);
        }
    }

    /**
     * Checks connectivity and stores the answer in isInternetAvailable instead of returning it, so
     * callers read the field afterwards, as onCreate does.
     */
    @Override
    public void isOnline() {

        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network and counts as offline; otherwise the
        // network must be both connected and available.
        isInternetAvailable = netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    /**
     * Builds the PayPal payment from the order review data.
     */
    private PayPalPayment getStuffToBuy(String paymentIntent) {
        //--- include an item list, payment amount details
        try {
            // The charged amount is subtotal plus shipping plus tax. Example: two products at
            // 10.00 each and a discount value of -2.00 give a subtotal of 18.00; shipping of 5.00
            // and tax of 1.80 bring the amount to 24.80.
            BigDecimal subtotal;
            BigDecimal shipping = null;
            BigDecimal amount;
            // Reads the reply kept when 'continue' arrived. A missing key throws JSONException,
            // which the catch only logs, and the method then returns the previous payment, which
            // is null on first use.
            JSONArray orderReviewDataArray = mainObjectForOrderReview.getJSONObject("continue").getJSONArray("products");
            if (mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").has("discount")) {
                // One slot more than the product count, so the discount can take the last slot.
                items = new PayPalItem[orderReviewDataArray.length() + 1];
                BigDecimal discount = new BigDecimal(mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").getString("discount"));
                int i;
                for (i = 0; i < orderReviewDataArray.length(); i++) {
                    JSONObject paypalDetails = orderReviewDataArray.getJSONObject(i);
                    // uf_price is read as a BigDecimal and quantity is parsed from text. A
                    // non-numeric quantity throws NumberFormatException, which the JSONException
                    // catch does not handle, so it reaches the caller.
                    items[i] = new PayPalItem(paypalDetails.getString("name"), Integer.parseInt(paypalDetails.getString("quantity")), new BigDecimal(paypalDetails.getString("uf_price")), currencyCode, paypalDetails.getString("model"));
                }
                // After the loop i equals the product count, which is the extra last slot, so the
                // discount becomes one item of quantity 1 priced at the server's discount value.
                items[i] = new PayPalItem("Discount", 1, discount, currencyCode, "dicountsku");
                // Sums price times quantity over all items, the discount item included.
                subtotal = PayPalItem.getItemTotal(items);
            } else {
                items = new PayPalItem[orderReviewDataArray.length()];
                for (int i = 0; i < orderReviewDataArray.length(); i++) {
                    JSONObject paypalDetails = orderReviewDataArray.getJSONObject(i);
                    items[i] = new PayPalItem(paypalDetails.getString("name"), Integer.parseInt(paypalDetails.getString("quantity")), new BigDecimal(paypalDetails.getString("uf_price")), currencyCode, paypalDetails.getString("model"));
                }
                subtotal = PayPalItem.getItemTotal(items);
            }
            amount = subtotal;
            // Shipping stays null when the reply has none, and that null is passed to
            // PayPalPaymentDetails.
            if (mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").has("shipping")) {
                shipping = new BigDecimal(mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").getString("shipping"));
                amount = amount.add(shipping);
            }
            if (mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").has("tax")) {
                tax = new BigDecimal(mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").getString("tax"));
                amount = amount.add(tax);
            }
            PayPalPaymentDetails paymentDetails = new PayPalPaymentDetails(shipping, subtotal, tax);
            // The invoice number is incrementId, so it must be set before this call, as
            // payWithPaypal does.
            payment = new PayPalPayment(amount, currencyCode, incrementId, paymentIntent);
            // Items are attached only when there is no discount; with a discount, PayPal gets the
            // totals and a fixed note instead of an itemised list.
            if (!mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").has("discount")) {
                payment.items(items);
                payment.custom(getResources().getString(R.string.paypal_custom));
            } else {
                payment.custom("This payment has discount price.");
            }
            payment.paymentDetails(paymentDetails);
        } catch (JSONException e) {
            Log.d("paypal Exception", "" + e);
            e.printStackTrace();
        }
        // Returns the payment field rather than a local, so after a failure the caller gets
        // whatever payment was built before.
        return payment;
    }

    /**
     * Handles results from PayPal activities. Request code 1 matches the startActivityForResult
     * call in payWithPaypal; codes 2 and 3 handle future-payment and profile-sharing
     * authorizations.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // data is read only after RESULT_OK.
                confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        Log.d(TAG, confirm.toJSONObject().toString(4));
                        Log.d(TAG, confirm.toJSONObject().toString(4));
                        // status records the result: 0 for a confirmed payment, 1 for a cancel, 2
                        // for invalid payment extras.
                        status = 0;
                        // confirm is set at this point, so the confirmOrder request carries the
                        // PayPal state, id and amount together with the order id.
                        callConfirmOrderApi();
                    } catch (JSONException e) {
                        Log.e(TAG, "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On cancel nothing is sent; the review and place-order button stay on screen, so
                // the user can tap it again.
                status = 1;
                Log.i(TAG, "The user canceled.");
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                status = 2;
                Log.i(TAG, "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // Authorization results are passed to sendAuthorizationToServer and acknowledged
                // with a toast; no order request is sent for them.
                PayPalAuthorization auth = data.getParcelableExtra(PayPalFuturePaymentActivity.EXTRA_RESULT_AUTHORIZATION);
                if (auth != null) {
                    try {
                        Log.i("FuturePaymentExample", auth.toJSONObject().toString(4));

                        String authorization_code = auth.getAuthorizationCode();
                        Log.i("FuturePaymentExample", authorization_code);

                        sendAuthorizationToServer(auth);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.paypal_msg1), Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        Log.e("FuturePaymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("FuturePaymentExample", "The user canceled.");
            } else if (resultCode == PayPalFuturePaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("FuturePaymentExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        } else if (requestCode == 3) {

            if (resultCode == Activity.RESULT_OK) {
                // Same handling as the future-payment branch, using the profile-sharing extras and
                // messages.
                PayPalAuthorization auth = data.getParcelableExtra(PayPalProfileSharingActivity.EXTRA_RESULT_AUTHORIZATION);
                if (auth != null) {
                    try {
                        Log.i("ProfileSharingExample", auth.toJSONObject().toString(4));

                        String authorization_code = auth.getAuthorizationCode();
                        Log.i("ProfileSharingExample", authorization_code);

                        sendAuthorizationToServer(auth);

                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.paypal_msg2), Toast.LENGTH_LONG).show();

                    } catch (JSONException e) {
                        Log.e("ProfileSharingExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("ProfileSharingExample", "The user canceled.");
            } else if (resultCode == PayPalProfileSharingActivity.RESULT_EXTRAS_INVALID) {
                Log.i("ProfileSharingExample", "Probably the attempt to previously start the PayPalService had an invalid PayPalConfiguration. Please see the docs.");
            }
        }
    }

    private void sendAuthorizationToServer(PayPalAuthorization authorization) {

    }

    /**
     * Stops the PayPalService that payWithPaypal starts, before the base class tears the activity
     * down.
     */
    @Override
    public void onDestroy() {
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }

    /**
     * Builds the checkout screen only when online and sends the first checkout request; everything
     * after that follows from the replies and the button handlers registered here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When offline, no layout is set, no handlers are registered and no request is sent; the
        // dialog's two buttons only close it.
        isOnline();
        if (!isInternetAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:

                            break;
                        case DialogInterface.BUTTON_POSITIVE:

                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();

        } else {
            setContentView(R.layout.activity_checkout);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // checkoutResponse and the edit methods show and hide the billing and shipping
            // sections.
            billingLayout = (LinearLayout) findViewById(R.id.billingInfo);
            shippingLayout = (LinearLayout) findViewById(R.id.shippingInfo);
            checkoutContainer = (LinearLayout) findViewById(R.id.checkoutContainer);
            // Stays hidden until checkoutResponse handles a reply without an exception.
            checkoutContainer.setVisibility(View.GONE);
            sameAsBilling = (CheckBox) findViewById(R.id.useBillingAddress);

            // shared is inherited from the base activity. This flag decides which form layout is
            // inflated and which request shapes are sent.
            isLoggedIn = shared.getBoolean("isLoggedIn", false);

            LayoutInflater inflater = this.getLayoutInflater();
            // The shipping form is inflated once and added below; createNewAddressForShip later
            // refills this same view instead of inflating another.
            childShip = inflater.inflate(R.layout.activity_new_address, null);

            // Section headers start unclickable; replies make each one clickable once its step is
            // done.
            findViewById(R.id.checkout_method_heading_layout).setClickable(false);
            findViewById(R.id.billingInfoHoriLayout).setClickable(false);
            findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
            findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
            findViewById(R.id.paymentInfoHoriLayout).setClickable(false);

            // configShared is inherited; it points at the same customerData preferences from which
            // createNewAddress reads the stored name.
            configShared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            addNewAddress = (LinearLayout) findViewById(R.id.addNewAddressCheck);
            addNewAddressCheckForShip = (LinearLayout) findViewById(R.id.addNewAddressCheckForShip);
            addNewAddressCheckForShip.addView(childShip);

            // Reads childShip, so it must follow the inflate above.
            requiredShippingAddress();

            final RadioGroup billingAddressGroup = (RadioGroup) findViewById(R.id.radioGroup);
            // Starts from the layout's default check; the listener below keeps radioId current.
            radioId = billingAddressGroup.getCheckedRadioButtonId();
            billingAddressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    radioId = checkedId;
                    // The existing-address choice shows the address spinner and hides the form;
                    // any other choice does the reverse.
                    if (radioId == R.id.existingAddress) {
                        findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                        findViewById(R.id.billingAddress).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.addNewAddressCheck).setVisibility(View.VISIBLE);
                        findViewById(R.id.billingAddress).setVisibility(View.GONE);
                    }
                }
            });

            final RadioGroup radioGroupForShip = (RadioGroup) findViewById(R.id.radioGroupForShip);
            radioIdForShip = radioGroupForShip.getCheckedRadioButtonId();
            radioGroupForShip.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    radioIdForShip = checkedId;
                    // Same switch for the shipping section: selector for existing addresses, form
                    // otherwise.
                    if (radioIdForShip == R.id.existingAddressForShip) {
                        findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                        findViewById(R.id.shippingAddress).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.VISIBLE);
                        findViewById(R.id.shippingAddress).setVisibility(View.GONE);
                    }
                }
            });


            // Billing continue: an existing address needs only its id, while a new address is
            // validated by saveData and sent field by field.
            Button continueBilling = (Button) findViewById(R.id.continueBilling);
            continueBilling.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (radioId == R.id.existingAddress) {
                        // isError or one of the blocks in checkoutResponse dismisses this dialog.
                        progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                        progress.setCanceledOnTouchOutside(false);
                        JSONObject jo = new JSONObject();
                        try {
                            // Function shippingAddress with payment_address 'existing' identifies
                            // the billing address by its id alone.
                            jo.put("function", "shippingAddress");
                            jo.put("address_id", addressId);
                            jo.put("payment_address", "existing");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
                    } else if (radioId == R.id.newAddress || ischeckout_as_guest || ischeckout_and_register) {
                        // saveData fills the address fields and isFormValidated; nothing is sent
                        // when validation fails.
                        saveData();
                        if (isFormValidated) {
                            progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                            progress.setCanceledOnTouchOutside(false);
                            JSONObject jo = new JSONObject();
                            try {
                                // Customers who are not logged in also send email, telephone and
                                // fax from the create-account form; logged-in customers send only
                                // the address.
                                if (!isLoggedIn) {
                                    if (ischeckout_as_guest) {
                                        jo.put("address_id", "");
                                        jo.put("function", "saveGuest");
                                        // For guests, createNewAddress relabels tAndC with the
                                        // reply's entry_shipping text, so here it acts as the
                                        // same-address box: checked sends 1 and copies the billing
                                        // text into finalShippingAddress.
                                        if (((CheckBox) child.findViewById(R.id.tAndC)).isChecked()) {
                                            jo.put("shipping_address", "1");
                                            finalShippingAddress = finalBillingAddress;
                                        } else if (mainObject.getBoolean("shipping_required")) {
                                            jo.put("shipping_address", "0");
                                        } else {
                                            jo.put("shipping_address", "");
                                        }
                                    } else if (ischeckout_and_register) {
                                        jo.put("address_id", "");
                                        jo.put("function", "saveRegister");
                                        // Password and confirmation are sent as typed, without
                                        // trimming; saveData has already required both, a length
                                        // of at least 4 and a match.
                                        jo.put("password", ((TextView) child.findViewById(R.id.password)).getText());
                                        jo.put("confirm", ((TextView) child.findViewById(R.id.confirmation)).getText());
                                        // Checked means delivery to the billing address, so the
                                        // review shows the same text for both addresses.
                                        if (((CheckBox) child.findViewById(R.id.sameBillingAndDelivery)).isChecked()) {
                                            jo.put("shipping_address", "1");
                                            finalShippingAddress = finalBillingAddress;
                                        } else {
                                            jo.put("shipping_address", "0");
                                        }
                                        // In register mode saveData fails validation unless this
                                        // box is checked, so any request sent from here carries 1.
                                        if (((CheckBox) child.findViewById(R.id.tAndC)).isChecked()) {
                                            jo.put("agree", "1");
                                        } else {
                                            jo.put("agree", "0");
                                        }
                                        jo.put("newsletter", ((CheckBox) child.findViewById(R.id.is_subscribed)).isChecked() ? "1" : "0");
                                    }
                                    jo.put("email", emailAddr);
                                    jo.put("telephone", telephone);
                                    jo.put("fax", fax);
                                } else {
                                    jo.put("function", "shippingAddress");
                                    jo.put("address_id", "");
                                    jo.put("payment_address", "");
                                }
                                // Values come from saveData; zone_id is state_id, which the state
                                // spinner listener in createNewAddress sets.
                                jo.put("firstname", firstName);
                                jo.put("lastname", lastName);
                                jo.put("company", company);
                                jo.put("address_1", streetAdd1);
                                jo.put("address_2", streetAdd2);
                                jo.put("city", city);
                                jo.put("zone_id", state_id);
                                jo.put("postcode", zip);
                                jo.put("country_id", country_id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
                        }
                    }
                }
            });

            findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
            // Shipping continue mirrors the billing button, with saveDataForShip validating the
            // shipping form.
            Button continueShipping = (Button) findViewById(R.id.continueShipping);
            continueShipping.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (radioIdForShip == R.id.existingAddressForShip) {
                        progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                        progress.setCanceledOnTouchOutside(false);
                        JSONObject jo = new JSONObject();
                        try {
                            // shippingMethod with shipping_address 'existing' identifies the
                            // shipping address by its id alone.
                            jo.put("function", "shippingMethod");
                            jo.put("address_id", addressIdShip);
                            jo.put("shipping_address", "existing");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
                    }

                    // A separate if, not an else; radioIdForShip holds one id, so at most one of
                    // the two requests is sent.
                    if (radioIdForShip == R.id.newAddressForShip) {
                        saveDataForShip();
                        if (isFormValidated) {
                            progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                            progress.setCanceledOnTouchOutside(false);
                            JSONObject jo = new JSONObject();
                            try {
                                // Guests store their shipping address with saveGuestShipping;
                                // other customers send it with shippingMethod.
                                if (ischeckout_as_guest) {
                                    jo.put("function", "saveGuestShipping");
                                } else {
                                    jo.put("function", "shippingMethod");
                                }
                                jo.put("address_id", "");
                                jo.put("shipping_address", "");
                                jo.put("firstname", firstNameShip);
                                jo.put("lastname", lastNameShip);
                                jo.put("company", companyShip);
                                jo.put("address_1", streetAdd1Ship);
                                jo.put("address_2", streetAdd2Ship);
                                jo.put("city", cityShip);
                                // zone_id is stateShip, which saveDataForShip sets to the zone id
                                // chosen in the shipping state spinner.
                                jo.put("zone_id", stateShip);
                                jo.put("postcode", zipShip);
                                jo.put("country_id", country_idShip);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
                        }
                    }
                }
            });

            // First request of the screen: logged-in customers ask for paymentAddress, and
            // everyone else sends an empty object.
            JSONObject jo = new JSONObject();
            try {
                if (isLoggedIn) {
                    jo.put("function", "paymentAddress");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
        }
    }

    /**
     * Returns to the checkout-method choice. It hides every later section, removes their generated
     * views and the billing form, and clears both chosen codes so they must be picked again.
     */
    public void onCLickEditCheckoutMethod(View view) {
        Log.d("DEBUG", "onCLickEditCheckoutMethod");
        findViewById(R.id.checkout_method_views_layout).setVisibility(View.VISIBLE);

        billingLayout.setVisibility(View.GONE);
        findViewById(R.id.billingInfoHoriLayout).setClickable(false);
        shippingLayout.setVisibility(View.GONE);
        findViewById(R.id.shippingMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.billingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
        findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);

        // Removing the billing form lets the next guest or register reply add a fresh one instead
        // of stacking a second.
        addNewAddress.removeAllViews();
        code = "";
        shippingMethodCode = "";

    }

    /**
     * Reopens billing and drops everything after it. New replies rebuild the later sections, and
     * clearing code and shippingMethodCode makes their continue buttons demand a new choice.
     */
    public void editBillingInfo(View v) {
        billingLayout.setVisibility(View.VISIBLE);
        shippingLayout.setVisibility(View.GONE);
        findViewById(R.id.shippingMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.billingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingInfoHoriLayout).setClickable(false);
        findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);
        code = "";
        shippingMethodCode = "";
    }

    /**
     * Reopens the shipping address and drops the shipping-method, payment and review content;
     * billing stays collapsed and keeps its edit link.
     */
    public void editShippingInfo(View v) {
        shippingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.shippingMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.shippingMethodHoriLayout).setClickable(false);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);
        ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();
        code = "";
        shippingMethodCode = "";
    }

    /**
     * Reopens the shipping-method list without rebuilding it; shippingMethodCode keeps the earlier
     * choice, while the payment and review content is removed.
     */
    public void editShippingMethod(View v) {
        findViewById(R.id.shippingMethod).setVisibility(View.VISIBLE);
        findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.paymentInfo).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        findViewById(R.id.paymentInfoHoriLayout).setClickable(false);
        ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();
    }

    /**
     * Reopens the payment list as it was built; only the review and the place-order button are
     * removed, and code keeps the earlier choice.
     */
    public void editpaymentMethod(View v) {
        findViewById(R.id.paymentInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.shippingMethodEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.paymentMethodEdit).setVisibility(View.GONE);
        findViewById(R.id.orderReviewMethod).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
        ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

    }

    /**
     * Sends guest or register according to the checked option and sets the mode flags to match.
     * With neither option checked, an empty request is sent and the flags keep their values.
     */
    public void onCLickChangeCheckoutMethod(View v) {

        int checkedRadioButtonId = ((RadioGroup) findViewById(R.id.checkout_method_radio_group)).getCheckedRadioButtonId();
        progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
        progress.setCanceledOnTouchOutside(false);
        JSONObject jo = new JSONObject();
        if (checkedRadioButtonId == R.id.checkout_as_guest) {
            try {
                jo.put("function", "guest");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ischeckout_and_register = false;
            ischeckout_as_guest = true;
        } else if (checkedRadioButtonId == R.id.checkout_and_register) {
            try {
                jo.put("function", "register");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ischeckout_and_register = true;
            ischeckout_as_guest = false;
        }
        new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
    }

    /**
     * Validates the login form locally. Every check runs, so each bad field shows its message, and
     * the login request is sent only when all checks pass.
     */
    public void loginPost(View v) {
        EditText userNameField = (EditText) findViewById(R.id.username);
        String username = userNameField.getText().toString().trim();
        EditText passwordField = (EditText) findViewById(R.id.password);
        String password = passwordField.getText().toString().trim();

        // A local that shadows the isFormValidated field, so login validation never touches the
        // field the continue buttons read.
        Boolean isFormValidated = true;
        if (username.matches("")) {
            userNameField.setError(userNameField.getHint() + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        }
        if (password.matches("")) {
            passwordField.setError(passwordField.getHint() + getResources().getString(R.string.is_require_text));
            isFormValidated = false;
        }
        // An empty password fails this check too, so the length message replaces the required
        // message set just above.
        if (password.length() < 4) {
            passwordField.setError(passwordField.getHint() + getResources().getString(R.string.alert_password_length));
            isFormValidated = false;
        }
        // The username must match the email pattern; for an empty username this message replaces
        // the required one.
        if (!CreateAccountActivity.EMAIL_PATTERN.matcher(username).matches()) {
            userNameField.setError(getResources().getString(R.string.enter_valid_email));
            isFormValidated = false;
        }
        if (isFormValidated) {
            progress = ProgressDialog
                    .show(Checkout.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
            progress.setCanceledOnTouchOutside(false);
            JSONObject jo = new JSONObject();
            try {

                jo.put("email", username);
                jo.put("password", password);
                // When a paymentAddress reply has a customer id in 'logged', checkoutResponse
                // stores the login.
                jo.put("function", "login");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
        }
    }

    /**
     * Dismisses the progress dialog and shows the first error found, checking paymentAddress, then
     * shippingAddress, then shippingMethods. Returns true only when it showed a non-empty error; a
     * JSON failure is printed and counts as no error.
     */
    private boolean isError() {
        String error = "";
        if (progress != null) progress.dismiss();
        boolean isError = false;
        try {
            if (mainObject.has("paymentAddress") && mainObject.getJSONObject("paymentAddress").has("error")) {
                error = mainObject.getJSONObject("paymentAddress").getString("error");
            } else if (mainObject.has("shippingAddress") && mainObject.getJSONObject("shippingAddress").has("error")) {
                error = mainObject.getJSONObject("shippingAddress").getString("error");
            } else if (mainObject.has("shippingMethods") && mainObject.getJSONObject("shippingMethods").has("error")) {
                error = mainObject.getJSONObject("shippingMethods").getString("error");
            }
            if (!error.isEmpty()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.Error))
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                // The error text may contain HTML, so Html.fromHtml renders it.
                alert.setMessage(Html.fromHtml(error)).show();
                isError = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isError;
    }


    /**
     * Display texts and ids of the address spinner being built; the billing and shipping spinners
     * share these fields, and their listeners index into them by position.
     */
    ArrayList<String> arraySpinnerBilling;
    ArrayList<String> arraySpinnerId;

    /**
     * Parses each checkout reply into mainObject, then runs every block whose key is present, so
     * one reply can update several sections. Any exception, including malformed JSON or a missing
     * heading key, shows the raw reply in a toast and leaves the container as it was.
     */
    public void checkoutResponse(String backresult) {

        try {

            mainObject = new JSONObject(backresult);

            // An empty cart sends the user back to Cart; finish() only schedules the close, so the
            // rest of this method still runs.
            if (mainObject.has("cartCount") && mainObject.getString("cartCount").equalsIgnoreCase("0")) {
                Intent i = new Intent(Checkout.this, Cart.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
            // Must run before the blocks below: a shown error stops the paymentAddress,
            // shippingAddress and shippingMethods blocks. The call also dismisses the progress
            // dialog.
            boolean isError = isError();

            ((TextView) findViewById(R.id.checkout_method_title)).setText(mainObject.getString("text_checkout_option"));
            ((TextView) findViewById(R.id.billingHeading)).setText(Html.fromHtml(mainObject.getString("text_checkout_account")));
            ((TextView) findViewById(R.id.shippingHeading)).setText(mainObject.getString("text_checkout_shipping_address"));
            ((TextView) findViewById(R.id.shippingMethodHeading)).setText(mainObject.getString("text_checkout_shipping_method"));
            ((TextView) findViewById(R.id.paymentInfoHeading)).setText(mainObject.getString("text_checkout_payment_method"));
            ((TextView) findViewById(R.id.orderReviewHeading)).setText(mainObject.getString("text_checkout_confirm"));

            // The login part of the reply labels the guest, register and returning-customer
            // options.
            if (mainObject.has("login")) {
                ((TextView) findViewById(R.id.checkout_method_sub_title)).setText(mainObject.getJSONObject("login").getString("text_new_customer"));
                ((TextView) findViewById(R.id.checkout_option)).setText(Html.fromHtml(mainObject.getJSONObject("login").getString("text_checkout")));
                ((RadioButton) findViewById(R.id.checkout_as_guest)).setText(mainObject.getJSONObject("login").getString("text_guest"));
                ((RadioButton) findViewById(R.id.checkout_and_register)).setText(mainObject.getJSONObject("login").getString("text_register"));
                ((TextView) findViewById(R.id.checkout_method_footer_title)).setText(Html.fromHtml(mainObject.getJSONObject("login").getString("text_register_account")));
                ((TextView) findViewById(R.id.returning_customers_title)).setText(mainObject.getJSONObject("login").getString("text_returning_customer"));
                ((TextView) findViewById(R.id.returning_customers_sub_title)).setText(mainObject.getJSONObject("login").getString("text_i_am_returning_customer"));
                ((TextView) findViewById(R.id.forgot_password)).setText(Html.fromHtml(mainObject.getJSONObject("login").getString("text_forgotten")));

                // The guest option is hidden when the reply sets checkout_guest to false.
                if (mainObject.getJSONObject("login").getBoolean("checkout_guest") == false) {
                    findViewById(R.id.checkout_as_guest).setVisibility(View.GONE);
                }
            }

            // Guest or register reply: the billing section shows an empty form instead of the
            // address selector, and every later section is emptied.
            if (mainObject.has("guest") || mainObject.has("register")) {
                progress.dismiss();
                billingLayout.setVisibility(View.VISIBLE);

                findViewById(R.id.checkout_method_heading_layout).setClickable(true);

                ((TextView) findViewById(R.id.billingHeading)).setText(Html.fromHtml(mainObject.getString("text_checkout_payment_address")));

                Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
                // Both ids become the new_address string resource, the same value the spinners use
                // for their new-address entry.
                addressId = getResources().getString(R.string.new_address);
                addressIdShip = getResources().getString(R.string.new_address);
                findViewById(R.id.billingInfoHeading).setVisibility(View.GONE);
                billingAddress.setVisibility(View.GONE);
                findViewById(R.id.radioGroup).setVisibility(View.GONE);
                findViewById(R.id.addNewAddressCheck).setVisibility(View.VISIBLE);

                ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
                ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
                ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
                ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

                findViewById(R.id.checkout_method_views_layout).setVisibility(View.GONE);

                // Logged-in customers get the plain address form; when the device lists no GPS
                // provider, both forms hide their fetch-location button.
                if (isLoggedIn) {
                    child = this.getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        child.findViewById(R.id.fetch_address_button).setVisibility(View.GONE);
                        childShip.findViewById(R.id.fetch_address_button).setVisibility(View.GONE);
                    }
                } else {
                    // Customers who are not logged in get the create-account form, which also has
                    // email, password and consent fields.
                    child = this.getLayoutInflater().inflate(R.layout.activity_create_account, null);
                }
                // child must be assigned and attached before requiredbillingAddress and
                // createNewAddress read it.
                addNewAddress.addView(child);
                requiredbillingAddress();
                createNewAddress();

            }


            // Reply for a logged-in start, or the reply right after a login: show the saved
            // billing addresses.
            if (!isError && mainObject.has("paymentAddress")) {
                Log.d("paymentAddress", "" + mainObject.getString("paymentAddress"));
                radioId = R.id.existingAddress;
                if (progress != null) {
                    progress.dismiss();
                }

                // 'logged' is the customer id, or the text null when the reply holds JSON null. A
                // real id while isLoggedIn is still false means the login just happened, so the
                // customer data is stored and the form switches to the address selector.
                if (!isLoggedIn && !mainObject.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putBoolean("isLoggedIn", true);
                    editor.putString("customerId", mainObject.getString("logged"));
                    editor.putString("cartItems", mainObject.getString("cartCount"));
                    Log.d("--->", mainObject.getJSONObject("paymentAddress").getJSONObject("login_data").toString());
                    editor.putString("customerEmail", mainObject.getJSONObject("paymentAddress").getJSONObject("login_data").getString("email"));
                    editor.putString("customerName", mainObject.getJSONObject("paymentAddress").getJSONObject("login_data").getString("firstname") + " " + mainObject.getJSONObject("paymentAddress").getJSONObject("login_data").getString("lastname"));
                    editor.apply();
                    // Read back from preferences so the field matches what was just stored.
                    isLoggedIn = shared.getBoolean("isLoggedIn", false);
                    ischeckout_as_guest = false;
                    ischeckout_and_register = false;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
                    billingAddress.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                }
                // A fresh form for the current login state; createBillingSpinner attaches it.
                if (isLoggedIn) {
                    child = this.getLayoutInflater().inflate(R.layout.activity_new_address, null);
                } else {
                    child = this.getLayoutInflater().inflate(R.layout.activity_create_account, null);
                }
                if (mainObject.has("cartCount") && mainObject.getString("cartCount").equalsIgnoreCase("0")) {
                    Intent i = new Intent(Checkout.this, Cart.class);
                    startActivity(i);
                    finish();
                } else {

                    findViewById(R.id.checkout_method_views_layout).setVisibility(View.GONE);
                    Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
                    // Without saved addresses only the new-address path remains; otherwise
                    // createBillingSpinner fills the selector and attaches the form.
                    if (!mainObject.getJSONObject("paymentAddress").has("addresses")) {
                        addressId = getResources().getString(R.string.new_address);
                        addressIdShip = getResources().getString(R.string.new_address);
                        findViewById(R.id.billingInfoHeading).setVisibility(View.GONE);
                        billingAddress.setVisibility(View.GONE);
                    } else {
                        createBillingSpinner();
                    }
                }
            }

            // Reply to a saved billing address: collapse billing and show the shipping-address
            // step.
            if (!isError && mainObject.has("shippingAddress")) {
                radioIdForShip = R.id.existingAddressForShip;
                progress.dismiss();
                // Fresh lists for the shipping spinner. When the login branch below runs,
                // createBillingSpinner replaces these lists and fills them, and the size check
                // further down then skips refilling.
                arraySpinnerBilling = new ArrayList<>();
                arraySpinnerId = new ArrayList<>();

                Spinner shippingAddress = (Spinner) findViewById(R.id.shippingAddress);
                // Register reply that created the account: it is stored as a login, using the
                // email and name typed into the form.
                if (!isLoggedIn && !mainObject.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putBoolean("isLoggedIn", true);
                    editor.putString("customerId", mainObject.getString("logged"));
                    editor.putString("cartItems", mainObject.getString("cartCount"));
                    editor.putString("customerEmail", emailAddr);
                    editor.putString("customerName", firstName + " " + lastName);
                    editor.apply();
                    isLoggedIn = shared.getBoolean("isLoggedIn", false);
                    ischeckout_as_guest = false;
                    ischeckout_and_register = false;
                    radioId = R.id.existingAddress;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
                    billingAddress.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                    if (isLoggedIn) {
                        child = this.getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    } else {
                        child = this.getLayoutInflater().inflate(R.layout.activity_create_account, null);
                    }
                    addNewAddress.removeAllViews();
                    createBillingSpinner();
                    createNewAddress();
                }
                // In register mode, show the billing selector and refresh the billing form.
                if (ischeckout_and_register) {
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    createNewAddress();
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                }
                if (mainObject.has("cartCount") && mainObject.getString("cartCount").equalsIgnoreCase("0")) {
                    Intent i = new Intent(Checkout.this, Cart.class);
                    startActivity(i);
                    finish();
                } else {

                    shippingLayout.setVisibility(View.VISIBLE);
                    billingLayout.setVisibility(View.GONE);
                    findViewById(R.id.billingInfoHoriLayout).setClickable(true);
                    findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);

                    // No saved shipping addresses: the selector is hidden, and guests get the
                    // shipping form directly, with the later sections emptied.
                    if (!mainObject.getJSONObject("shippingAddress").has("addresses")) {
                        addressId = getResources().getString(R.string.new_address);
                        addressIdShip = getResources().getString(R.string.new_address);
                        findViewById(R.id.shippingInfoHeading).setVisibility(View.GONE);
                        shippingAddress.setVisibility(View.GONE);
                        if (ischeckout_as_guest) {
                            findViewById(R.id.radioGroupForShip).setVisibility(View.GONE);
                            findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.shippingMethod)).removeAllViews();
                            ((LinearLayout) findViewById(R.id.paymentInfo)).removeAllViews();
                            ((LinearLayout) findViewById(R.id.orderReviewMethod)).removeAllViews();
                            ((LinearLayout) findViewById(R.id.orderPlaceButton)).removeAllViews();

                            findViewById(R.id.checkout_method_views_layout).setVisibility(View.GONE);

                            createNewAddressForShip();
                        }
                    } else {
                        findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                        findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                        shippingAddress.setVisibility(View.VISIBLE);
                        int len = mainObject.getJSONObject("shippingAddress").getJSONArray("addresses").length();
                        int defaultAddPosition = 0;
                        if (arraySpinnerBilling.size() == 0) {

                            for (int i = 0; i < len; i++) {
                                arraySpinnerBilling.add(mainObject.getJSONObject("shippingAddress").getJSONArray("addresses").getJSONObject(i).getString("formatted"));
                                arraySpinnerId.add(mainObject.getJSONObject("shippingAddress").getJSONArray("addresses").getJSONObject(i).getString("address_id"));
                                // defaultAddPosition ends on the last entry whose id equals the
                                // section's address_id; with no match it stays 0, the first entry.
                                if (mainObject.getJSONObject("shippingAddress").getString("address_id").equalsIgnoreCase(mainObject.getJSONObject("shippingAddress").getJSONArray("addresses").getJSONObject(i).getString("address_id"))) {
                                    defaultAddPosition = i;
                                }
                            }
                        }

                        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arraySpinnerBilling);
                        shippingAddress.setAdapter(adapter);
                        shippingAddress.setSelection(defaultAddPosition);
                        shippingAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The new-address entry shows the refilled shipping form and
                                // unticks same-as-billing.
                                if (arraySpinnerId.get(position).equalsIgnoreCase(getResources().getString(R.string.new_address))) {
                                    createNewAddressForShip();
                                    addressIdShip = (arraySpinnerId.get(position));
                                    sameAsBilling.setChecked(false);
                                    if (!sameAsBilling.isChecked()) {
                                        addNewAddressCheckForShip.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    addNewAddressCheckForShip.setVisibility(View.GONE);
                                    addressIdShip = arraySpinnerId.get(position);
                                    // An existing address makes the step valid and records its
                                    // text for the review.
                                    finalShippingAddress = arraySpinnerBilling.get(position);
                                    isFormValidated = true;
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                        // Refill the hidden shipping form so it is ready if the new-address entry
                        // is picked.
                        createNewAddressForShip();
                    }
                }
            }

            // Shared layout for the continue buttons created below.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 14, 0, 5);
            // Shipping-method reply: collapse both address sections and list the carriers as radio
            // buttons.
            if (!isError && mainObject.has("shippingMethods")) {
                mainObjectForThreeNFour = mainObject;
                progress.dismiss();
                findViewById(R.id.billingInfoHoriLayout).setClickable(true);
                findViewById(R.id.shippingInfoHoriLayout).setClickable(true);
                findViewById(R.id.shippingMethodHoriLayout).setClickable(true);
                // Same login-storing path as above, which here also switches the shipping section
                // to its selector and rebuilds both forms.
                if (!isLoggedIn && !mainObject.getString("logged").equalsIgnoreCase("null")) {
                    SharedPreferences.Editor editor = shared.edit();
                    editor.putBoolean("isLoggedIn", true);
                    editor.putString("customerId", mainObject.getString("logged"));
                    editor.putString("cartItems", mainObject.getString("cartCount"));
                    editor.putString("customerEmail", emailAddr);
                    editor.putString("customerName", firstName + " " + lastName);
                    editor.apply();
                    isLoggedIn = shared.getBoolean("isLoggedIn", false);
                    ischeckout_as_guest = false;
                    ischeckout_and_register = false;
                    radioId = R.id.existingAddress;
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
                    billingAddress.setVisibility(View.VISIBLE);
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                    findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                    createNewAddressForShip();
                    if (isLoggedIn) {
                        child = this.getLayoutInflater().inflate(R.layout.activity_new_address, null);
                    } else {
                        child = this.getLayoutInflater().inflate(R.layout.activity_create_account, null);
                    }
                    addNewAddress.removeAllViews();
                    addNewAddress.addView(child);
                    createBillingSpinner();
                    createNewAddress();
                }
                // Guests keep the shipping form instead of a selector.
                if (ischeckout_as_guest) {
                    findViewById(R.id.radioGroupForShip).setVisibility(View.GONE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.VISIBLE);
                    createNewAddressForShip();
                }
                if (ischeckout_and_register) {
                    findViewById(R.id.radioGroup).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheck).setVisibility(View.GONE);
                    createNewAddress();
                    findViewById(R.id.checkout_method_heading_layout).setClickable(false);
                    findViewById(R.id.radioGroupForShip).setVisibility(View.VISIBLE);
                    findViewById(R.id.addNewAddressCheckForShip).setVisibility(View.GONE);
                    createNewAddressForShip();
                }
                if (mainObject.has("cartCount") && mainObject.getString("cartCount").equalsIgnoreCase("0")) {
                    Intent i = new Intent(Checkout.this, Cart.class);
                    startActivity(i);
                    finish();
                } else {

                    billingLayout.setVisibility(View.GONE);
                    shippingLayout.setVisibility(View.GONE);
                    findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
                    findViewById(R.id.shippingEdit).setVisibility(View.VISIBLE);
                    LinearLayout shippingMethodLayout = (LinearLayout) findViewById(R.id.shippingMethod);
                    shippingMethodLayout.setVisibility(View.VISIBLE);
                    shippingMethodLayout.setPadding(10, 10, 0, 5);
                    // A new RadioGroup built from this reply; editShippingInfo, editBillingInfo
                    // and onCLickEditCheckoutMethod remove it before the next reply.
                    shippingMethodsGroup = new RadioGroup(this);
                    shippingMethodsGroup.setPadding(10, 0, 0, 0);
                    shippingMethodLayout.addView(shippingMethodsGroup);

                    // A missing or empty shipping_methods list shows a warning and a continue
                    // button that only explains that no method is available.
                    if (mainObjectForThreeNFour.getJSONObject("shippingMethods").has("shipping_methods") && mainObjectForThreeNFour.getJSONObject("shippingMethods").getJSONArray("shipping_methods").length() != 0) {
                        for (int i = 0; i < mainObjectForThreeNFour.getJSONObject("shippingMethods").getJSONArray("shipping_methods").length(); i++) {
                            shippingMethodData = mainObjectForThreeNFour.getJSONObject("shippingMethods").getJSONArray("shipping_methods").getJSONObject(i);
                            // Carriers whose error is 'false' or empty are listed as a bold title
                            // followed by one radio button per quote.
                            if (shippingMethodData.getString("error").equalsIgnoreCase("false") || shippingMethodData.getString("error").equalsIgnoreCase("")) {
                                TextView title = new TextView(this);
                                title.setTypeface(null, Typeface.BOLD);
                                title.setText(shippingMethodData.getString("title"));
                                shippingMethodsGroup.addView(title);
                                // Each key of the quote object is one selectable rate.
                                for (int j = 0; j < shippingMethodData.getJSONObject("quote").names().length(); j++) {
                                    String key = shippingMethodData.getJSONObject("quote").names().getString(j);
                                    shippingQuote = shippingMethodData.getJSONObject("quote").getJSONObject(key);
                                    RadioButton shippingMethodRadio = new RadioButton(this);
                                    shippingMethodRadio.setText(shippingQuote.getString("title") + " - " + Html.fromHtml("<b>" + shippingQuote.getString("text") + "</b>"));
                                    // The tag carries the quote code that is later sent as
                                    // shipping_method.
                                    shippingMethodRadio.setTag(shippingQuote.getString("code"));
                                    shippingMethodsGroup.addView(shippingMethodRadio);
                                }

                                // Set once per listed carrier on the same group; each call
                                // replaces the previous listener with an identical one.
                                shippingMethodsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                                        // The label is shown on the review; the code enables the
                                        // continue button and is sent with it.
                                        shippingMethodlabel = (String) ((RadioButton) findViewById(checkedId)).getText();
                                        shippingMethodCode = (String) findViewById(checkedId).getTag();
                                    }
                                });
                            }
                        }

                        Button continueToPayment = new Button(this);
                        continueToPayment.setBackgroundResource(R.drawable.mybutton);
                        continueToPayment.setText(getResources().getString(R.string.continue1));
                        continueToPayment.setTextColor(Color.WHITE);
                        continueToPayment.setPadding(5, 5, 5, 10);
                        continueToPayment.setLayoutParams(layoutParams);
                        shippingMethodLayout.addView(continueToPayment);

                        continueToPayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Without a chosen quote, an alert is shown and nothing is sent.
                                if (!shippingMethodCode.equalsIgnoreCase("")) {
                                    progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                    progress.setCanceledOnTouchOutside(false);
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("function", "paymentMethod");
                                        jo.put("shipping_method", shippingMethodCode);
                                        jo.put("comment", "good");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());
                                } else {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(Checkout.this);
                                    alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alert.setMessage(getResources().getString(R.string.alert_sipping_method)).show();
                                }

                            }
                        });
                    } else {
                        TextView noShippingMethod = new TextView(this);
                        if (mainObjectForThreeNFour.getJSONObject("shippingMethods").has("error_warning")) {
                            noShippingMethod.setText(mainObjectForThreeNFour.getJSONObject("shippingMethods").getString("error_warning"));
                        } else {
                            noShippingMethod.setText(getResources().getString(R.string.msg_sipping_method));
                        }
                        noShippingMethod.setTypeface(null, Typeface.BOLD);
                        noShippingMethod.setPadding(5, 5, 5, 10);
                        shippingMethodLayout.addView(noShippingMethod);
                        shippingMethodLayout.addView(line("#EEEEEE"));
                        Button continueToPayment = new Button(this);
                        continueToPayment.setBackgroundResource(R.drawable.mybutton);
                        continueToPayment.setText(getResources().getString(R.string.continue1));
                        continueToPayment.setTextColor(Color.WHITE);
                        continueToPayment.setPadding(5, 5, 5, 10);
                        continueToPayment.setLayoutParams(layoutParams);
                        shippingMethodLayout.addView(continueToPayment);
                        continueToPayment.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                AlertDialog.Builder alert = new AlertDialog.Builder(Checkout.this);
                                alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.setMessage(getResources().getString(R.string.alert_no_shipping_method_available)).show();


                            }
                        });
                    }
                }
            }
            // Payment-method reply: list the methods and add a continue button that requests the
            // review.
            if (mainObject.has("paymentMethods")) {

                // An error together with a redirect sends the user back to the cart.
                if (mainObject.getJSONObject("paymentMethods").has("error") && mainObject.getJSONObject("paymentMethods").has("redirect")) {
                    Intent i = new Intent(Checkout.this, Cart.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                }

                // When nothing needs shipping the shipping steps never appear, so billing is
                // collapsed here; otherwise the shipping-method section collapses.
                if (!mainObject.getBoolean("shipping_required")) {
                    billingLayout.setVisibility(View.GONE);
                    findViewById(R.id.billingEdit).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.shippingMethod).setVisibility(View.GONE);
                    findViewById(R.id.shippingMethodHoriLayout).setClickable(true);
                    findViewById(R.id.shippingMethodEdit).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.paymentInfo).setVisibility(View.VISIBLE);
                progress.dismiss();
                mainObjectForThreeNFour = mainObject;
                findViewById(R.id.billingInfoHoriLayout).setClickable(true);
                LinearLayout paymentInfo = (LinearLayout) findViewById(R.id.paymentInfo);

                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 14, 0, 5);
                // Each key of payment_methods is one method; its title may contain HTML and its
                // code goes into the tag.
                if (mainObjectForThreeNFour.getJSONObject("paymentMethods").has("payment_methods")) {
                    RadioGroup paymentInfoGroup = new RadioGroup(this);
                    paymentInfoGroup.setLayoutParams(layoutParams);
                    paymentInfo.addView(paymentInfoGroup);
                    JSONObject paymentMethodsObject = mainObjectForThreeNFour.getJSONObject("paymentMethods").getJSONObject("payment_methods");

                    for (int i = 0; i < paymentMethodsObject.length(); i++) {
                        String key = paymentMethodsObject.names().getString(i);
                        JSONObject paymentMethodData = paymentMethodsObject.getJSONObject(key);

                        RadioButton paymentMethodRadio = new RadioButton(this);
                        paymentInfoGroup.addView(paymentMethodRadio);
                        paymentMethodRadio.setTextColor(Color.BLACK);
                        paymentMethodRadio.setText(Html.fromHtml(paymentMethodData.getString("title")));
                        paymentMethodRadio.setTag(paymentMethodData.getString("code"));

                    }

                    // Stores the code sent to the server and the display name shown on the review.
                    paymentInfoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            try {
                                code = (String) findViewById(checkedId).getTag();
                                paymentName = ((RadioButton) findViewById(checkedId)).getText().toString();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    Button continuePayment = new Button(this);
                    continuePayment.setBackgroundResource(R.drawable.mybutton);
                    continuePayment.setText(getResources().getString(R.string.continue1));
                    continuePayment.setTextColor(Color.WHITE);
                    continuePayment.setPadding(5, 5, 5, 5);
                    continuePayment.setLayoutParams(layoutParams);
                    paymentInfo.addView(continuePayment);
                    continuePayment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without a chosen method an alert asks for one; with a method chosen,
                            // confirm is requested with agree fixed at 1.
                            if (!code.equalsIgnoreCase("")) {
                                progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
                                progress.setCanceledOnTouchOutside(false);
                                JSONObject jo = new JSONObject();
                                try {
                                    jo.put("function", "confirm");
                                    jo.put("payment_method", code);
                                    jo.put("comment", "good");
                                    jo.put("agree", "1");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                new MobikulMakeConnection(Checkout.this).execute("checkout", jo.toString());


                            } else {

                                AlertDialog.Builder alert = new AlertDialog.Builder(Checkout.this);
                                alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alert.setMessage(R.string.please_specify_payment_method).show();
                            }
                        }
                    });
                }
            }
            // Confirm reply: show the order review built from this reply and keep the reply for
            // PayPal.
            if (mainObject.has("continue")) {
                progress.dismiss();
                findViewById(R.id.paymentInfo).setVisibility(View.GONE);
                findViewById(R.id.orderReviewMethod).setVisibility(View.VISIBLE);
                findViewById(R.id.paymentInfoHoriLayout).setClickable(true);
                findViewById(R.id.paymentMethodEdit).setVisibility(View.VISIBLE);
                mainObjectForOrderReview = mainObject;
                // The order id must be stored before orderReview and the payment paths use it.
                incrementId = mainObject.getJSONObject("continue").getString("order_id");
                orderReview();
            }

            // Reached only if nothing above threw: shows the checkout and hides the initial
            // progress bar.
            checkoutContainer.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.main_progress_bar);
            progressBar.setVisibility(View.GONE);

        } catch (Exception e) {
            // Shows the raw reply, so a reply that is not JSON, or lacks an expected key, is
            // visible.
            Toast.makeText(this, "" + backresult, Toast.LENGTH_SHORT).show();
            Log.d("Alert lorvilia", e + "");
            e.printStackTrace();
        }
    }

    /**
     * The submit listener is attached in onShow, replacing the builder's null listener, so an
     * invalid email keeps the dialog open with an error instead of closing it.
     */
    public void openForgotPasswordDialog(View v) {
        View dialogView = getLayoutInflater().inflate(R.layout.forgot_password_dialog_layout, null);
        TextView email = (TextView) dialogView.findViewById(R.id.email);
        final TextView user_email = (TextView) dialogView.findViewById(R.id.user_email);

        // Appends a red asterisk to the email label to mark it required.
        email.setText(Html.fromHtml(email.getText() + "<font color=\"#FF2107\">*</font>"));
        final AlertDialog forgotPasswordDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton(getResources().getString(R.string.submit), null)
                .setNegativeButton(android.R.string.cancel, null).create();

        forgotPasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = forgotPasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!CreateAccountActivity.EMAIL_PATTERN.matcher(user_email.getText().toString()).matches()) {
                            user_email.setError(getResources().getString(R.string.enter_valid_email));
                        } else {
                            progress = ProgressDialog.show(Checkout.this, "", getResources().getString(R.string.please_wait) + getResources().getString(R.string.processing_request_response), true);
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("email", user_email.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Sent to the forgotPassword endpoint; the dialog closes right after.
                            new MobikulMakeConnection(Checkout.this).execute("forgotPassword", jo.toString());
                            forgotPasswordDialog.dismiss();
                        }
                    }
                });
            }
        });
        forgotPasswordDialog.show();
    }

    /**
     * Dismisses the wait dialog and shows the reply's message in an alert; a parse failure is
     * ignored once the toast has been shown.
     */
    public void forgotPasswordResponse(String output) {
        Toast.makeText(getApplicationContext(), "reset" + output, Toast.LENGTH_SHORT).show();
        progress.dismiss();
        try {
            responseObject = new JSONObject(output);
            AlertDialog.Builder alert = new AlertDialog.Builder(Checkout.this).setTitle(getResources().getString(R.string.message)).setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setMessage(responseObject.getString("message")).show();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the billing address selector from the section that holds the address list:
     * paymentAddress, else guestShipping, else shippingAddress. It preselects the entry matching
     * that section's address_id, attaches child again and refreshes the new-address form; any
     * exception is only printed.
     */
    private void createBillingSpinner() {
        Spinner billingAddress = (Spinner) findViewById(R.id.billingAddress);
        arraySpinnerBilling = new ArrayList<>();
        arraySpinnerId = new ArrayList<>();
        billingLayout.setVisibility(View.VISIBLE);
        try {
            JSONObject paymentAddressObject;
            if (mainObject.has("paymentAddress")) {
                paymentAddressObject = mainObject.getJSONObject("paymentAddress");
            } else if (mainObject.has("guestShipping")) {
                paymentAddressObject = mainObject.getJSONObject("guestShipping");
            } else {
                paymentAddressObject = mainObject.getJSONObject("shippingAddress");
            }
            int len = paymentAddressObject.getJSONArray("addresses").length();
            int defaultAddPosition = 0;
            // The lists were just recreated, so this always fills them.
            if (arraySpinnerBilling.size() == 0) {
                for (int i = 0; i < len; i++) {
                    arraySpinnerBilling.add(paymentAddressObject.getJSONArray("addresses").getJSONObject(i).getString("formatted"));
                    arraySpinnerId.add(paymentAddressObject.getJSONArray("addresses").getJSONObject(i).getString("address_id"));
                    if (paymentAddressObject.getString("address_id").equalsIgnoreCase(paymentAddressObject.getJSONArray("addresses").getJSONObject(i).getString("address_id"))) {
                        defaultAddPosition = i;
                    }
                }
            }

            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arraySpinnerBilling);
            billingAddress.setAdapter(adapter);
            billingAddress.setSelection(defaultAddPosition);
            billingAddress.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The new-address entry shows the form; an existing entry hides it, marks
                    // billing valid and records its text.
                    if (arraySpinnerId.get(position).equalsIgnoreCase(getResources().getString(R.string.new_address))) {
                        createNewAddress();
                        addressId = (arraySpinnerId.get(position));
                        addNewAddress.setVisibility(View.VISIBLE);
                    } else {
                        addNewAddress.setVisibility(View.GONE);
                        addressId = arraySpinnerId.get(position);
                        isFormValidated = true;
                        finalBillingAddress = arraySpinnerBilling.get(position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Removing first lets child be added back when it is already inside addNewAddress;
            // adding a view that still has a parent throws IllegalStateException.
            addNewAddress.removeView(child);
            addNewAddress.addView(child);
            requiredbillingAddress();
            createNewAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the review from state kept by earlier steps (finalBillingAddress,
     * finalShippingAddress, shippingMethodlabel and paymentName) plus products and totals from the
     * 'continue' reply. It ends by adding the place-order button, whose action depends on code.
     */
    private void orderReview() {
        LinearLayout orderReviewMethodLayout = (LinearLayout) findViewById(R.id.orderReviewMethod);
        orderReviewMethodLayout.setBackgroundResource(R.drawable.border);
        orderReviewMethodLayout.setPadding(10, 10, 10, 10);

        TextView confirmBillingAddressHeading = new TextView(this);
        confirmBillingAddressHeading.setText(getResources().getString(R.string.billing_address));
        confirmBillingAddressHeading.setTextSize(16);
        confirmBillingAddressHeading.setTypeface(null, Typeface.BOLD);
        orderReviewMethodLayout.addView(confirmBillingAddressHeading);

        TextView confirmBillingAddress = new TextView(this);
        confirmBillingAddress.setText(finalBillingAddress);
        confirmBillingAddress.setTypeface(null, Typeface.ITALIC);
        confirmBillingAddress.setPadding(10, 5, 0, 5);
        orderReviewMethodLayout.addView(confirmBillingAddress);

        orderReviewMethodLayout.addView(line("#636363"));
        try {
            if (mainObject.getJSONObject("continue").has("pp_express")) {
                Log.d("pp_express", "" + mainObject.getJSONObject("continue").getString("pp_express"));
            }
            if (mainObject.getJSONObject("continue").has("order_id")) {
                Log.d("order_id", "" + mainObject.getJSONObject("continue").getString("order_id"));
            }
            if (mainObject.getJSONObject("continue").has("paypal_data")) {
                Log.d("paypal_data", "" + mainObject.getJSONObject("continue").getString("paypal_data"));
            }
            // currencyCode is set here, so getStuffToBuy only has it after orderReview has run.
            if (mainObject.has("currency_code")) {
                Log.d("mainObject", "" + mainObject.getString("currency_code"));
                currencyCode = mainObject.getString("currency_code");
            }
            if (mainObjectForOrderReview.getJSONObject("continue").has("order_details")) {
                Log.d("order_details", "" + mainObjectForOrderReview.getJSONObject("continue").getJSONObject("order_details"));
            }
            // The shipping address and method are shown only when the cart needs shipping.
            if (mainObject.getBoolean("shipping_required")) {

                TextView confirmShippingAddressHeading = new TextView(this);
                confirmShippingAddressHeading.setText(getResources().getString(R.string.shipping_address));
                confirmShippingAddressHeading.setTextSize(16);
                confirmShippingAddressHeading.setTypeface(null, Typeface.BOLD);
                orderReviewMethodLayout.addView(confirmShippingAddressHeading);

                TextView confirmShippingAddress = new TextView(this);
                confirmShippingAddress.setText(finalShippingAddress);
                confirmShippingAddress.setTypeface(null, Typeface.ITALIC);
                confirmShippingAddress.setPadding(10, 5, 0, 5);
                orderReviewMethodLayout.addView(confirmShippingAddress);

                orderReviewMethodLayout.addView(line("#636363"));

                TextView confirmShippingInfo = new TextView(this);
                confirmShippingInfo.setText(getResources().getString(R.string.shipping_method));
                confirmShippingInfo.setTextSize(16);
                confirmShippingInfo.setTypeface(null, Typeface.BOLD);
                orderReviewMethodLayout.addView(confirmShippingInfo);

                TextView confirmShippingMethod = new TextView(this);
                confirmShippingMethod.setText(shippingMethodlabel);
                confirmShippingMethod.setTextColor(Color.parseColor("#000000"));
                confirmShippingMethod.setTypeface(null, Typeface.ITALIC);
                confirmShippingMethod.setPadding(10, 5, 0, 5);
                orderReviewMethodLayout.addView(confirmShippingMethod);

                orderReviewMethodLayout.addView(line("#636363"));
            }
        } catch (Resources.NotFoundException | JSONException e1) {
            // On failure the shipping part is skipped, but the payment and product parts are still
            // added.
            e1.printStackTrace();
        }

        TextView confirmPaymentInfo = new TextView(this);
        confirmPaymentInfo.setText(getResources().getString(R.string.paymentMethods));
        confirmPaymentInfo.setTextSize(16);
        confirmPaymentInfo.setTypeface(null, Typeface.BOLD);
        orderReviewMethodLayout.addView(confirmPaymentInfo);

        TextView confirmPayment = new TextView(this);
        confirmPayment.setText(paymentName);
        confirmPayment.setTextColor(Color.parseColor("#000000"));
        confirmPayment.setTypeface(null, Typeface.ITALIC);
        confirmPayment.setPadding(10, 5, 0, 5);
        orderReviewMethodLayout.addView(confirmPayment);

        orderReviewMethodLayout.addView(line("#636363"));

        TextView productHeading = new TextView(this);
        productHeading.setText(getResources().getString(R.string.product));
        productHeading.setTextSize(16);
        productHeading.setTypeface(null, Typeface.BOLD);
        orderReviewMethodLayout.addView(productHeading);

        orderReviewMethodLayout.addView(line("#636363"));


        try {
            JSONArray orderReviewDataArray = mainObjectForOrderReview.getJSONObject("continue").getJSONArray("products");
            int i;
            for (i = 0; i < orderReviewDataArray.length(); i++) {
                JSONObject orderReviewData = orderReviewDataArray.getJSONObject(i);
                Log.d("orderReviewData", orderReviewData + "");
                TextView productName = new TextView(this);
                productName.setText(Html.fromHtml(orderReviewData.getString("name")));
                productName.setTextSize(16);
                productName.setTypeface(null, Typeface.BOLD);
                orderReviewMethodLayout.addView(productName);

                LinearLayout orderReviewLayout = new LinearLayout(this);
                orderReviewLayout.setOrientation(LinearLayout.VERTICAL);
                orderReviewLayout.setPadding(15, 5, 0, 0);
                orderReviewMethodLayout.addView(orderReviewLayout);

                // Each option becomes a 'name: value' line with the name in bold.
                if (orderReviewData.has("option")) {
                    for (int j = 0; j < orderReviewData.getJSONArray("option").length(); j++) {
                        View child1 = getLayoutInflater().inflate(R.layout.item_cart_options, null);
                        orderReviewLayout.addView(child1);
                        String name = orderReviewData.getJSONArray("option").getJSONObject(j).getString("name") + ": ";
                        String value = orderReviewData.getJSONArray("option").getJSONObject(j).getString("value");
                        ((TextView) child1.findViewById(R.id.tv1)).setText(Html.fromHtml("<b>" + name + "</b>" + value));
                        ((TextView) child1.findViewById(R.id.tv1)).setTextSize(14);
                    }
                }

                TextView productPrice = new TextView(this);
                productPrice.setText(getResources().getString(R.string.price) + ": " + orderReviewData.getString("price"));
                orderReviewLayout.addView(productPrice);

                TextView productqty = new TextView(this);
                productqty.setText(getResources().getString(R.string.qty2) + " " + orderReviewData.getString("quantity"));
                orderReviewLayout.addView(productqty);

                TextView productSubTotal = new TextView(this);
                productSubTotal.setText(getResources().getString(R.string.subtotal) + " " + orderReviewData.getString("total"));
                orderReviewLayout.addView(productSubTotal);
                orderReviewLayout.addView(line("#C1C1C1"));

            }

            // Each totals entry becomes a row of title and text.
            for (i = 0; i < mainObjectForOrderReview.getJSONObject("continue").getJSONArray("totals").length(); i++) {
                View child1 = getLayoutInflater().inflate(R.layout.item_cart_total, null);
                JSONObject totalObject = mainObjectForOrderReview.getJSONObject("continue").getJSONArray("totals").getJSONObject(i);
                TextView tv1 = (TextView) child1.findViewById(R.id.tv1);
                tv1.setText(totalObject.getString("title"));
                tv1.setTextSize(16);
                TextView tv2 = (TextView) child1.findViewById(R.id.tv2);
                tv2.setText(totalObject.getString("text"));
                tv2.setTextSize(16);
                orderReviewMethodLayout.addView(child1);
                Log.d("total", totalObject + "");
            }
            orderReviewMethodLayout.addView(line("#636363"));
            Button PLACEORDER = new Button(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(2, 5, 2, 18);
            PLACEORDER.setLayoutParams(layoutParams);
            // The button label and paypalEnable follow code: a PayPal code, paytm, or any other
            // method.
            if (code.equalsIgnoreCase("pp_standard") || code.equalsIgnoreCase("pp_express") || code.equalsIgnoreCase("pp_pro")) {
                PLACEORDER.setText(getResources().getString(R.string.pay_with_paypal));
                paypalEnable = true;
            } else if (code.equalsIgnoreCase("paytm")) {
                PLACEORDER.setText(R.string.pay_with_paytm);
                paypalEnable = false;
            } else {
                PLACEORDER.setText(R.string.confirm_order);
                paypalEnable = false;
            }
            PLACEORDER.setTextColor(Color.WHITE);
            PLACEORDER.setBackgroundResource(R.drawable.mybutton);
            PLACEORDER.setPadding(5, 5, 5, 5);
            ((LinearLayout) findViewById(R.id.orderPlaceButton)).addView(PLACEORDER);
            PLACEORDER.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // PayPal and Paytm start their SDK flows; any other method confirms the order
                    // directly.
                    if (paypalEnable) {
                        payWithPaypal();
                    } else if (code.equalsIgnoreCase("paytm")) {
                        payWithPaytm();
                    } else {
                        callConfirmOrderApi();
                    }
                }
            });
            // These logs throw when pp_pro or paypal_data is missing; the catch only logs, and the
            // button is already in place by then.
            Log.d("pp_pro", "" + mainObjectForOrderReview.getJSONObject("continue").getJSONObject("pp_pro").toString(4));
            Log.d("paypal_data", "" + mainObjectForOrderReview.getJSONObject("continue").getJSONObject("paypal_data").toString(4));
        } catch (JSONException e1) {
            Log.d("JsonException ", "" + "order Review" + e1);
        }
    }

    /**
     * Sends the confirmOrder request with the order id and, when a PayPal confirmation exists, the
     * fields from its response.
     */
    private void callConfirmOrderApi() {
        progress = ProgressDialog.show(Checkout.this, null, getResources().getString(R.string.loading), true);
        progress.setCanceledOnTouchOutside(false);
        JSONObject jo = new JSONObject();
        try {
            // PayPal details exist only after a PayPal payment
            if (confirm != null) {
                jo.put("state", "" + confirm.toJSONObject().getJSONObject("response").getString("state"));
                jo.put("id", "" + confirm.toJSONObject().getJSONObject("response").getString("id"));
                jo.put("create_time", "" + confirm.toJSONObject().getJSONObject("response").getString("create_time"));
                jo.put("intent", "" + confirm.toJSONObject().getJSONObject("response").getString("intent"));
                jo.put("response_type", "" + confirm.toJSONObject().getString("response_type"));
                jo.put("amount", "" + confirm.getPayment().toJSONObject().getString("amount"));
                jo.put("currency_code", "" + confirm.getPayment().toJSONObject().getString("currency_code"));
            }
            // incrementId is set when the 'continue' reply arrives, so this must run after the
            // review step.
            jo.put("order_id", "" + incrementId);
            Log.d("confirm_data", "" + jo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new MobikulMakeConnection(Checkout.this).execute("confirmOrder", jo.toString());
    }

    /**
     * Starts a Paytm transaction for incrementId with the customer id from the current reply,
     * using the checksum endpoints given to PaytmMerchant, then closes the cart activity.
     */
    private void payWithPaytm() {
        try {
            PaytmPGService Service = PaytmPGService.getStagingService();
            Service = PaytmPGService.getProductionService();
            Map<String, String> paramMap = new HashMap<String, String>();
            paramMap.put("REQUEST_TYPE", "DEFAULT");
            paramMap.put("ORDER_ID", incrementId);
            paramMap.put("MID", "YOUR_PAYTM_MERCHANT_ID");
            // 'logged' holds the customer id; a missing key throws JSONException, which is caught
            // below.
            paramMap.put("CUST_ID", mainObject.getString("logged"));
            paramMap.put("CHANNEL_ID", "WAP");
            paramMap.put("INDUSTRY_TYPE_ID", "Retail108");
            paramMap.put("WEBSITE", "YOUR_PAYTM_WEBSITE");
            paramMap.put("TXN_AMOUNT", "1.0");
            paramMap.put("THEME ", "merchant");
            PaytmOrder Order = new PaytmOrder(paramMap);

            PaytmMerchant Merchant = new PaytmMerchant("https://shop.example/generateChecksum.php", "https://shop.example/verifyChecksum.php");
            Service.initialize(Order, Merchant, null);

            Service.startPaymentTransaction(this, true, true, new PaytmPaymentTransactionCallback() {
                /*Call Backs*/
                @Override
                public void someUIErrorOccurred(String inErrorMessage) {

                }

                @Override
                public void networkNotAvailable() {
                }

                @Override
                public void clientAuthenticationFailed(String inErrorMessage) {

                }

                @Override
                public void onErrorLoadingWebPage(int iniErrorCode, String inErrorMessage, String inFailingUrl) {

                }

                @Override
                public void onBackPressedCancelTransaction() {

                }

                @Override
                public void onTransactionSuccess(Bundle inResponse) {

                }

                @Override
                public void onTransactionFailure(String inErrorMessage, Bundle inResponse) {

                }
            });
            // Closes the cart activity through Cart's class-level cartObject reference.
            Cart.cartObject.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts PayPalService, builds the payment through getStuffToBuy and opens PaymentActivity
     * with request code 1; the result arrives in onActivityResult.
     */
    private void payWithPaypal() {
        try {

            //--- Start PayPal Service
            Intent paypalIntent = new Intent(Checkout.this, PayPalService.class);

            //Configure PayPal in PaypalCredentials file
            paypalIntent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PaypalCredentials.config);
            startService(paypalIntent);
            // incrementId is refreshed from the current reply before getStuffToBuy uses it as the
            // invoice number.
            incrementId = mainObject.getJSONObject("continue").getString("order_id");
            PayPalPayment thingToBuy = getStuffToBuy(PayPalPayment.PAYMENT_INTENT_SALE);
            //Start paypal payment with payment details
            Intent intent = new Intent(Checkout.this, PaymentActivity.class);
            //--- send the same configuration
            intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, PaypalCredentials.config);
            //--- send the amount details
            intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
            //--- start the activity
            startActivityForResult(intent, 1);
            // Closes the cart activity while PayPal is open.
            Cart.cartObject.finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, opens OrderPlaceActivity with the heading and message, stores a cart count of 0
     * and closes both the cart and this screen. Otherwise it shows the reply's message, or an
     * empty toast when the reply has none.
     */
    public void confirmOrderResponse(String backresult) {
        try {
            progress.dismiss();
            responseObject = new JSONObject(backresult);
            if (responseObject.has("success")) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.order_placed), Toast.LENGTH_LONG).show();
                Intent i = new Intent(Checkout.this, OrderPlaceActivity.class);
                i.putExtra("heading", responseObject.getJSONObject("success").getString("heading_title"));
                i.putExtra("message", responseObject.getJSONObject("success").getString("text_message"));
                startActivity(i);
                SharedPreferences customerDataShared = getSharedPreferences("customerData", MODE_PRIVATE);
                SharedPreferences.Editor editor = customerDataShared.edit();
                editor.putString("cartItems", "0");
                editor.apply();
                Cart.cartObject.finish();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), responseObject.optString("message"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a wait dialog held in progress that a touch outside does not close; finishProgress
     * dismisses it.
     */
    private void startProgress() {
        progress = ProgressDialog.show(this, null, getResources().getString(R.string.wait_for_a_moment), true);
        progress.setCanceledOnTouchOutside(false);
    }

    private void finishProgress() {
        progress.dismiss();
    }

    /**
     * Shows the given text in an alert titled with the validation_error string.
     */
    private void handleError(String error) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.validation_error));
        alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setMessage(error).show();
    }

    void requiredbillingAddress() {
        if (!isLoggedIn && ischeckout_and_register) ;
        // Reads the current country title, makes it bold and appends a red asterisk to mark it
        // required.
        text1 = "<B>" + ((TextView) child.findViewById(R.id.addBookCountryTitle)).getText().toString() + "<B><font color=#FF2107>*</font>";
        ((TextView) child.findViewById(R.id.addBookCountryTitle)).setText(Html.fromHtml(text1));
    }

    /**
     * Prepares the billing form child for the current mode and fills its country spinner. Guests
     * lose the register-only fields and tAndC is relabelled as the ship-here option. Register mode
     * shows the same-address box when shipping is needed. Logged-in customers get their stored
     * name split into first and last name.
     */
    void createNewAddress() {
        SharedPreferences store = getSharedPreferences("customerData", Context.MODE_PRIVATE);
        String fullName = store.getString("customerName", "");
        stateDropdown = (Spinner) child.findViewById(R.id.statesSpinner);
        child.findViewById(R.id.progress).setVisibility(View.GONE);
        child.findViewById(R.id.appbar).setVisibility(View.GONE);
        // Forces the new-address branch in continueBilling, since the guest form has no selector.
        if (ischeckout_as_guest) {
            radioId = R.id.newAddress;
            child.findViewById(R.id.register).setVisibility(View.GONE);
            child.findViewById(R.id.registerHeading).setVisibility(View.GONE);
            child.findViewById(R.id.is_subscribed).setVisibility(View.GONE);
            child.findViewById(R.id.customer_group).setVisibility(View.GONE);
            child.findViewById(R.id.group_id).setVisibility(View.GONE);
            child.findViewById(R.id.passwordLayout).setVisibility(View.GONE);
            try {
                if (mainObject.getBoolean("shipping_required")) {
                    ((TextView) child.findViewById(R.id.tAndC)).setText(mainObject.getJSONObject("guest").getString("entry_shipping"));
                } else {
                    child.findViewById(R.id.tAndC).setVisibility(View.GONE);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } else if (ischeckout_and_register) {
            child.findViewById(R.id.register).setVisibility(View.GONE);
            try {
                if (mainObject.getBoolean("shipping_required")) {
                    child.findViewById(R.id.sameBillingAndDelivery).setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            radioId = R.id.newAddress;
        } else {
            child.findViewById(R.id.defaultAddress).setVisibility(View.GONE);
            child.findViewById(R.id.defaultAddressTitle).setVisibility(View.GONE);
            // split with a limit of 2 keeps everything after the first space as the last name: 'A
            // B C' gives 'A' and 'B C'.
            if (fullName.contains(" ")) {
                String[] fname_lname = fullName.split(" ", 2);
                ((EditText) child.findViewById(R.id.addBookfirstnameValue)).setText(fname_lname[0]);
                ((EditText) child.findViewById(R.id.addBooklastnameValue)).setText(fname_lname[1]);
            } else {
                ((EditText) child.findViewById(R.id.addBookfirstnameValue)).setText(fullName);
            }
            child.findViewById(R.id.button1).setVisibility(View.GONE);
        }

        try {
            // Country data comes from shippingAddress, else the guest or register section, else
            // paymentAddress. responseObject is an inherited field, and the listeners below read
            // it when a selection happens, so any later code that reassigns it changes what they
            // read.
            if (mainObject.has("shippingAddress")) {
                responseObject = mainObject.getJSONObject("shippingAddress");
            } else if (ischeckout_as_guest) {
                responseObject = mainObject.getJSONObject("guest");
            } else if (ischeckout_and_register) {
                responseObject = mainObject.getJSONObject("register");
            } else {
                responseObject = mainObject.getJSONObject("paymentAddress");
            }
            JSONArray countryArray = responseObject.getJSONArray("countryData");

            String countries[] = new String[countryArray.length()];
            for (int i = 0; i < countryArray.length(); i++) {
                countries[i] = countryArray.getJSONObject(i).getString("name");
            }

            Spinner dropdown = (Spinner) child.findViewById(R.id.countrySpinner);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, countries);
            dropdown.setAdapter(adapter);
            // countryPosition is shared with the shipping form and is non-zero only after the
            // guest prefill there.
            dropdown.setSelection(countryPosition);
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
                    try {
                        JSONObject countryData = responseObject.getJSONArray("countryData").getJSONObject(position);
                        // country_id tracks the selected country and is sent as country_id.
                        country_id = countryData.getString("country_id");
                        if (countryData.getJSONArray("zone").length() != 0) {
                            JSONArray statesArray = countryData.getJSONArray("zone");
                            String states[] = new String[statesArray.length()];
                            for (int i = 0; i < statesArray.length(); i++) {
                                states[i] = statesArray.getJSONObject(i).getString("name");
                                // stateName comes from the location lookup, so a fetched address
                                // preselects its state.
                                if (states[i].equalsIgnoreCase(stateName)) {
                                    statePosition = i;
                                }
                            }
                            // Captured so the state listener looks up the zones of the country
                            // selected at this moment.
                            final int countryIndex = position;
                            stateDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                    try {
                                        state_id = responseObject.getJSONArray("countryData").getJSONObject(countryIndex).getJSONArray("zone").getJSONObject(position).getString("zone_id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    Log.d("jsonErrorStates", "Inside state dropDown");
                                }
                            });
                            ArrayAdapter adapter = new ArrayAdapter(Checkout.this, android.R.layout.simple_spinner_dropdown_item, states);
                            stateDropdown.setAdapter(adapter);
                            stateDropdown.setSelection(statePosition);
                            // Reset so the next country starts at its first state unless a match
                            // is found.
                            statePosition = 0;
                        } else {
                            // A country without zones shows a single None entry.
                            String states[] = {"None"};
                            ArrayAdapter adapter = new ArrayAdapter(Checkout.this, android.R.layout.simple_spinner_dropdown_item, states);
                            stateDropdown.setAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("jsonErrorCountry", "Inside dropDown" + e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error", "Inside dropDown" + e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index preselected in both country spinners; only the guest shipping prefill changes it from
     * 0.
     */
    private int countryPosition;
    /**
     * Index preselected in the next state list built; reset to 0 after each use.
     */
    private int statePosition;
    String stateNameShip;
    /**
     * Region name from the location lookup, compared with state names whenever a state list is
     * built.
     */
    String stateName;
    String countryNameShip;
    String countryName;
    String stateShip;
    String zipShip;
    String cityShip;
    String streetAdd2Ship;
    /**
     * Country id chosen in the shipping form, sent as country_id by continueShipping.
     */
    private String country_idShip;
    Spinner stateDropdownShip;
    /**
     * Zone id chosen in the shipping state spinner; saveDataForShip copies it into stateShip.
     */
    String state_idShip;
    String companyShip;
    String firstNameShip;
    String lastNameShip;
    String streetAdd1Ship;

    /**
     * Focuses the field and scrolls it into view, but only while canScrollOnValidation is true.
     * The flag is cleared either way, so later calls in the same validation do nothing.
     */
    public void scrollToView(final View scrollView, final View view) {
        if (canScrollOnValidation) {
            view.requestFocus();
            Rect scrollBounds = new Rect();
            scrollView.getHitRect(scrollBounds);
            // getLocalVisibleRect returns false when no part of the view is on screen, and only
            // then is a scroll posted.
            if (!view.getLocalVisibleRect(scrollBounds)) {
                new Handler().post(new Runnable() {
                    public void run() {
                        // Example: a field 900 pixels below the root top in a scroll view whose
                        // top is at 100 gives 800, and the scroll goes to 760, leaving 40 pixels
                        // above the field.
                        int toScroll = getRelativeTop(view) - getRelativeTop(scrollView);
                        ((ScrollView) scrollView).smoothScrollTo(0, toScroll - 40);
                    }
                });
            }
        }
        canScrollOnValidation = false;

    }

    /**
     * Adds getTop() up the parent chain until the parent is the root view, giving the top relative
     * to the root; tops of 30, 200 and 50 give 280.
     */
    public int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Marks the shipping form's country and default-address titles as required, with a bold label
     * and a red asterisk.
     */
    void requiredShippingAddress() {
        text1 = "<B>" + ((TextView) childShip.findViewById(R.id.addBookCountryTitle)).getText().toString() + "<B><font color=#FF2107>*</font>";
        ((TextView) childShip.findViewById(R.id.addBookCountryTitle)).setText(Html.fromHtml(text1));
        text1 = "<B>" + ((TextView) childShip.findViewById(R.id.defaultAddressTitle)).getText().toString() + "<B><font color=#FF2107>*</font>";
        ((TextView) childShip.findViewById(R.id.defaultAddressTitle)).setText(Html.fromHtml(text1));
    }

    /**
     * Refills the shipping form childShip. Guests get their saved guest shipping values, other
     * customers the stored customer name. The country spinner is then rebuilt, and each country
     * selection rebuilds the state spinner and updates country_idShip and state_idShip.
     */
    void createNewAddressForShip() {
        SharedPreferences store = getSharedPreferences("customerData", Context.MODE_PRIVATE);
        String fullName = store.getString("customerName", "");

        try {
            // Guest shipping data comes from guestShipping when present, else from
            // shippingAddress; responseObject is shared with createNewAddress.
            if (mainObject.has("guestShipping")) {
                responseObject = mainObject.getJSONObject("guestShipping");
            } else {
                responseObject = mainObject.getJSONObject("shippingAddress");
            }
            childShip.findViewById(R.id.appbar).setVisibility(View.GONE);

            // A missing prefill key throws JSONException, which is caught at the end and skips
            // rebuilding the spinners.
            if (ischeckout_as_guest) {
                ((EditText) childShip.findViewById(R.id.addBookfirstnameValue)).setText(responseObject.getString("firstname"));
                ((EditText) childShip.findViewById(R.id.addBooklastnameValue)).setText(responseObject.getString("lastname"));
                ((EditText) childShip.findViewById(R.id.addBookCompanyValue)).setText(responseObject.getString("company"));
                ((EditText) childShip.findViewById(R.id.addBookStreetAddValue)).setText(responseObject.getString("address_1"));
                ((EditText) childShip.findViewById(R.id.addBookStreetAddSecondValue)).setText(responseObject.getString("address_2"));
                ((EditText) childShip.findViewById(R.id.addBookZipValue)).setText(responseObject.getString("postcode"));
                ((EditText) childShip.findViewById(R.id.addBookCityValue)).setText(responseObject.getString("city"));
                childShip.findViewById(R.id.defaultAddress).setVisibility(View.GONE);
                // Forces continueShipping to validate and send this form.
                radioIdForShip = R.id.newAddressForShip;

            } else {
                childShip.findViewById(R.id.defaultAddress).setVisibility(View.GONE);
                if (fullName.contains(" ")) {
                    String[] fname_lname = fullName.split(" ", 2);
                    ((EditText) childShip.findViewById(R.id.addBookfirstnameValue)).setText(fname_lname[0]);
                    ((EditText) childShip.findViewById(R.id.addBooklastnameValue)).setText(fname_lname[1]);
                } else {
                    ((EditText) childShip.findViewById(R.id.addBookfirstnameValue)).setText(fullName);
                }
            }

            stateDropdownShip = (Spinner) childShip.findViewById(R.id.statesSpinner);
            childShip.findViewById(R.id.progress).setVisibility(View.GONE);
            childShip.findViewById(R.id.button1).setVisibility(View.GONE);

            JSONArray countryArray = responseObject.getJSONArray("countryData");
            String countries[] = new String[countryArray.length()];
            for (int i = 0; i < countryArray.length(); i++) {
                JSONObject country = countryArray.getJSONObject(i);
                countries[i] = (country.getString("name"));
                String countryId = country.getString("country_id");

                // Guests get the country whose id matches the saved country_id preselected.
                if (ischeckout_as_guest && countryId.equalsIgnoreCase(responseObject.getString("country_id"))) {
                    countryPosition = i;
                }
            }
            Spinner dropdown = (Spinner) childShip.findViewById(R.id.countrySpinner);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, countries);
            dropdown.setAdapter(adapter);
            dropdown.setSelection(countryPosition);
            dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, final int position, long id) {
                    try {
                        JSONObject countryData = responseObject.getJSONArray("countryData").getJSONObject(position);
                        country_idShip = countryData.getString("country_id");
                        if (countryData.getJSONArray("zone").length() != 0) {

                            JSONArray statesArray = countryData.getJSONArray("zone");
                            String states[] = new String[statesArray.length()];
                            for (int i = 0; i < statesArray.length(); i++) {
                                JSONObject stateData = statesArray.getJSONObject(i);
                                states[i] = stateData.getString("name");

                                String stateCode = stateData.getString("zone_id");
                                // A state is preselected when it matches the saved guest zone_id
                                // or the geocoded stateName; the later match in list order wins.
                                if (ischeckout_as_guest && stateCode.equalsIgnoreCase(responseObject.getString("zone_id"))) {
                                    statePosition = i;
                                }
                                if (states[i].equalsIgnoreCase(stateName)) {
                                    statePosition = i;
                                }
                            }
                            final int countryIndex = position;
                            stateDropdownShip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                                    try {
                                        state_idShip = responseObject.getJSONArray("countryData").getJSONObject(countryIndex).getJSONArray("zone").getJSONObject(position).getString("zone_id");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    Log.d("jsonErrorStates", "Inside state dropDown");

                                }
                            });
                            ArrayAdapter adapter = new ArrayAdapter(Checkout.this, android.R.layout.simple_spinner_dropdown_item, states);
                            stateDropdownShip.setAdapter(adapter);
                            stateDropdownShip.setSelection(statePosition);
                            statePosition = 0;
                        } else {
                            String states[] = {"None"};
                            ArrayAdapter adapter = new ArrayAdapter(Checkout.this, android.R.layout.simple_spinner_dropdown_item, states);
                            stateDropdownShip.setAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("jsonErrorCountry", "Inside dropDown" + e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Error", "Inside dropDown" + e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the billing form into fields, validates them into isFormValidated and, on success,
     * builds finalBillingAddress for the review. Each bad field gets an error, and the first one
     * is scrolled into view.
     */
    public void saveData() {
        canScrollOnValidation = true;
        EditText companyField = (EditText) child.findViewById(R.id.addBookCompanyValue);
        company = companyField.getText().toString().trim();
        EditText streetAdd1Field = (EditText) child.findViewById(R.id.addBookStreetAddValue);
        streetAdd1 = streetAdd1Field.getText().toString().trim();
        EditText streetAdd2Field = (EditText) child.findViewById(R.id.addBookStreetAddSecondValue);
        streetAdd2 = streetAdd2Field.getText().toString().trim();
        EditText cityField = (EditText) child.findViewById(R.id.addBookCityValue);
        city = cityField.getText().toString().trim();
        EditText zipField = (EditText) child.findViewById(R.id.addBookZipValue);
        zip = zipField.getText().toString().trim();
        // state ends up as the selected state's display text further below; the id sent as zone_id
        // stays in state_id.
        state = null;
        isFormValidated = true;
        state = state_id;
        // Customers who are not logged in use the create-account form, whose name and email fields
        // have different ids from those of the address form.
        if (!isLoggedIn) {
            EditText emailAddrField = (EditText) child.findViewById(R.id.email_address);
            emailAddr = emailAddrField.getText().toString().trim();
            EditText firstNameField = (EditText) child.findViewById(R.id.firstname);
            firstName = firstNameField.getText().toString().trim();
            EditText lastNameField = (EditText) child.findViewById(R.id.lastname);
            lastName = lastNameField.getText().toString().trim();
            if (firstName.matches("")) {
                firstNameField.setError(getResources().getString(R.string.fname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), firstNameField);
                isFormValidated = false;
            }
            if (lastName.matches("")) {
                lastNameField.setError(getResources().getString(R.string.lname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), lastNameField);
                isFormValidated = false;
            } else {
                lastNameField.setError(null);
            }
            if (!CreateAccountActivity.EMAIL_PATTERN.matcher(emailAddr).matches()) {
                emailAddrField.setError(getResources().getString(R.string.enter_valid_email));
                scrollToView(findViewById(R.id.checkoutScroll), emailAddrField);
                isFormValidated = false;
            }
            EditText telephoneField = (EditText) child.findViewById(R.id.telephone);
            telephone = telephoneField.getText().toString().trim();
            EditText faxField = (EditText) child.findViewById(R.id.fax);
            fax = faxField.getText().toString().trim();
            // Register mode also needs the consent box checked and a password of at least 4
            // characters entered twice.
            if (ischeckout_and_register) {
                if (!((CheckBox) child.findViewById(R.id.tAndC)).isChecked()) {
                    isFormValidated = false;
                    Toast.makeText(getApplicationContext(), R.string.agree_policy, Toast.LENGTH_SHORT).show();
                }
                EditText passwordField = (EditText) child.findViewById(R.id.password);
                String password = passwordField.getText().toString().trim();
                EditText confirmationField = (EditText) child.findViewById(R.id.confirmation);
                String confirmation = confirmationField.getText().toString().trim();
                if (password.matches("")) {
                    passwordField.setError(passwordField.getHint() + getResources().getString(R.string.is_require_text));
                    scrollToView(findViewById(R.id.checkoutScroll), passwordField);
                    isFormValidated = false;
                } else {
                    // These flags are only ever set to true, so once both fields have held a
                    // value, the match check also runs on later calls.
                    passwordFilled = true;
                }
                if (password.length() < 4) {
                    passwordField.setError(passwordField.getHint() + getResources().getString(R.string.alert_password_length));
                    scrollToView(findViewById(R.id.checkoutScroll), passwordField);
                    isFormValidated = false;
                }
                if (confirmation.matches("")) {
                    confirmationField.setError(confirmationField.getHint() + getResources().getString(R.string.is_require_text));
                    scrollToView(findViewById(R.id.checkoutScroll), confirmationField);
                    isFormValidated = false;
                } else {
                    confirmationPasswordFilled = true;
                }
                // Compares the trimmed values, so 'abcd' and 'abce' fail here.
                if (passwordFilled && confirmationPasswordFilled && !(password.equals(confirmation))) {
                    confirmationField.setError(getResources().getString(R.string.password_shud_match));
                    scrollToView(findViewById(R.id.checkoutScroll), confirmationField);
                    isFormValidated = false;
                }
            }
        } else {
            EditText firstNameField = (EditText) child.findViewById(R.id.addBookfirstnameValue);
            firstName = firstNameField.getText().toString().trim();
            EditText lastNameField = (EditText) child.findViewById(R.id.addBooklastnameValue);
            lastName = lastNameField.getText().toString().trim();
            if (firstName.matches("")) {
                firstNameField.setError(getResources().getString(R.string.fname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), firstNameField);
                isFormValidated = false;
            }
            if (lastName.matches("")) {
                lastNameField.setError(getResources().getString(R.string.lname_is_required));
                scrollToView(findViewById(R.id.checkoutScroll), lastNameField);
                isFormValidated = false;
            } else {
                lastNameField.setError(null);
            }
        }
        // Street, city and zip are required in every mode.
        if (streetAdd1.matches("")) {
            streetAdd1Field.setError(getResources().getString(R.string.street_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), streetAdd1Field);
            isFormValidated = false;
        } else {
            streetAdd1Field.setError(null);
        }
        if (city.matches("")) {
            cityField.setError(getResources().getString(R.string.city_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), cityField);
            isFormValidated = false;
        } else {
            cityField.setError(null);
        }
        if (zip.matches("")) {
            zipField.setError(getResources().getString(R.string.zip_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), zipField);
            isFormValidated = false;
        } else {
            zipField.setError(null);
        }
        // Display texts of the selected country and state, used only in the readable address.
        countryName = ((Spinner) child.findViewById(R.id.countrySpinner)).getSelectedItem().toString();
        state = ((Spinner) child.findViewById(R.id.statesSpinner)).getSelectedItem().toString();
        // Example: A, B, Co, 1 Main St, Apt 2, Town, Region, 12345 and Land give three lines: 'A
        // B, Co', '1 Main St' and 'Apt 2 Town Region ,12345 Land'.
        if (isFormValidated) {
            if (company == null) {
                finalBillingAddress = firstName + " " + lastName + ", \n" + streetAdd1 + "\n" + streetAdd2 + " " + city + " " + state + " ," + zip + " " + countryName;
            } else if (streetAdd2 == null) {
                finalBillingAddress = firstName + " " + lastName + ", " + company + "\n" + streetAdd1 + "\n " + city + " " + state + " ," + zip + " " + countryName;
            } else if (countryName == null) {
                finalBillingAddress = firstName + " " + lastName + ", " + company + "\n" + streetAdd1 + "\n" + streetAdd2 + " " + city + " " + state + " ," + zip;
            } else {
                finalBillingAddress = firstName + " " + lastName + ", " + company + "\n" + streetAdd1 + "\n" + streetAdd2 + " " + city + " " + state + " ," + zip + " " + countryName;
            }
        }
    }


    /**
     * Reads and validates the shipping form the way saveData does for billing, without email or
     * password checks, and builds finalShippingAddress on success.
     */
    public void saveDataForShip() {
        canScrollOnValidation = true;
        EditText firstNameField = (EditText) childShip.findViewById(R.id.addBookfirstnameValue);
        firstNameShip = firstNameField.getText().toString().trim();
        EditText lastNameField = (EditText) childShip.findViewById(R.id.addBooklastnameValue);
        lastNameShip = lastNameField.getText().toString().trim();
        EditText companyField = (EditText) childShip.findViewById(R.id.addBookCompanyValue);
        companyShip = companyField.getText().toString().trim();
        EditText streetAdd1Field = (EditText) childShip.findViewById(R.id.addBookStreetAddValue);
        streetAdd1Ship = streetAdd1Field.getText().toString().trim();
        EditText streetAdd2Field = (EditText) childShip.findViewById(R.id.addBookStreetAddSecondValue);
        streetAdd2Ship = streetAdd2Field.getText().toString().trim();
        EditText cityField = (EditText) childShip.findViewById(R.id.addBookCityValue);
        cityShip = cityField.getText().toString().trim();
        EditText zipField = (EditText) childShip.findViewById(R.id.addBookZipValue);
        zipShip = zipField.getText().toString().trim();
        stateShip = null;
        isFormValidated = true;
        // stateShip carries the zone id sent as zone_id; stateNameShip, set below, holds the
        // readable name.
        stateShip = state_idShip;

        if (firstNameShip.matches("")) {
            firstNameField.setError(getResources().getString(R.string.fname_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), firstNameField);
            isFormValidated = false;
        }
        if (lastNameShip.matches("")) {
            lastNameField.setError(getResources().getString(R.string.lname_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), lastNameField);
            isFormValidated = false;
        } else {
            lastNameField.setError(null);
        }
        if (streetAdd1Ship.matches("")) {
            streetAdd1Field.setError(getResources().getString(R.string.street_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), streetAdd1Field);
            isFormValidated = false;
        } else {
            streetAdd1Field.setError(null);
        }
        if (cityShip.matches("")) {
            cityField.setError(getResources().getString(R.string.city_address_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), cityField);
            isFormValidated = false;
        } else {
            cityField.setError(null);
        }
        if (zipShip.matches("")) {
            zipField.setError(getResources().getString(R.string.zip_is_required));
            scrollToView(findViewById(R.id.checkoutScroll), zipField);
            isFormValidated = false;
        } else {
            zipField.setError(null);
        }
        countryNameShip = ((Spinner) childShip.findViewById(R.id.countrySpinner)).getSelectedItem().toString();
        stateNameShip = ((Spinner) childShip.findViewById(R.id.statesSpinner)).getSelectedItem().toString();
        if (isFormValidated) {
            if (companyShip == null) {
                finalShippingAddress = firstNameShip + " " + lastNameShip + ", \n" + streetAdd1Ship + "\n" + streetAdd2Ship + " " + cityShip + " " + stateNameShip + " ," + zipShip + " " + countryNameShip;
            } else if (streetAdd2Ship == null) {
                finalShippingAddress = firstNameShip + " " + lastNameShip + ", " + companyShip + "\n" + streetAdd1Ship + "\n " + cityShip + " " + stateNameShip + " ," + zipShip + " " + countryNameShip;
            } else if (countryNameShip == null) {
                finalShippingAddress = firstNameShip + " " + lastNameShip + ", " + companyShip + "\n" + streetAdd1Ship + "\n" + streetAdd2Ship + " " + cityShip + " " + stateNameShip + " ," + zipShip;
            } else {
                finalShippingAddress = firstNameShip + " " + lastNameShip + ", " + companyShip + "\n" + streetAdd1Ship + "\n" + streetAdd2Ship + " " + cityShip + " " + stateNameShip + " ," + zipShip + " " + countryNameShip;
            }
        }
    }

    /**
     * Returns a full-width divider one pixel high in the given color, with 20-pixel vertical and
     * 4-pixel side margins; Color.parseColor throws IllegalArgumentException for a color string it
     * cannot parse.
     */
    public View line(String color) {
        View v = new View(this);
        v.setBackgroundColor(Color.parseColor(color));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        layoutParams.setMargins(4, 20, 4, 20);
        v.setLayoutParams(layoutParams);
        return v;
    }


    /**
     * Opens a fixed web page in the browser through ACTION_VIEW.
     */
    public void stripeUrl(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://stripe.com/docs/testing"));
        startActivity(browserIntent);
    }

    /**
     * Hides the cart, bell, search and settings items after the base menu is built; findItem
     * returns null when an id is absent, which would throw here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_bell).setVisible(false);
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        return true;
    }

    /**
     * Goes back to the cart with CLEAR_TOP and SINGLE_TOP, reusing an existing cart instance and
     * clearing the activities above it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(Checkout.this, Cart.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Last coordinates from GPSTracker; they keep their earlier values, 0.0 at first, when no
     * location can be read.
     */
    private double latitude;
    private double longitude;
    private LocationManager locationManager;
    private GPSTracker gps;

    /**
     * Fills the street, city and country of the visible form from the device location: billing
     * when the billing section is visible, shipping otherwise. Without location permission it only
     * requests it with code 1, and onRequestPermissionsResult repeats the lookup.
     */
    public void getYourLocation(View v) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            gps = new GPSTracker(Checkout.this);

            if (gps.canGetLocation()) {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();

            } else {
                gps.showSettingsAlert();
            }
            try {
                Geocoder geocoder;
                List<Address> addresses;
                geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());


                // Asks for at most one address; an empty result throws IndexOutOfBoundsException
                // at get(0), which is caught below.
                addresses = geocoder.getFromLocation(latitude, longitude, 1); // Here 1 represent max location result to returned

                String address = addresses.get(0).getAddressLine(0); // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex()
                String city = addresses.get(0).getLocality();
                // Kept in a field so the state spinner can preselect this region when the country
                // changes.
                stateName = addresses.get(0).getAdminArea();
                countryName = addresses.get(0).getCountryName();

                View view = null;
                if (findViewById(R.id.billingInfo).getVisibility() == View.VISIBLE) {
                    view = child;
                } else {
                    view = childShip;
                }
                TextView street1 = ((TextView) view.findViewById(R.id.addBookStreetAddValue));
                TextView cityTv = (TextView) view.findViewById(R.id.addBookCityValue);

                street1.setText(address);
                cityTv.setText(city);
                Spinner countryDropdown = (Spinner) view.findViewById(R.id.countrySpinner);
                // Selecting the matching country fires the country listener, which rebuilds the
                // state list and uses stateName.
                for (int i = 0; i < countryDropdown.getAdapter().getCount(); i++) {

                    if (countryDropdown.getAdapter().getItem(i).toString().equalsIgnoreCase(countryName)) {
                        countryDropdown.setSelection(i);
                    }
                }
                if (view != null) {
                    // Disables the form's fetch button after a lookup.
                    view.findViewById(R.id.fetch_address_button).setEnabled(false);
                    ((Button) view.findViewById(R.id.fetch_address_button)).setTextColor(getResources().getColor(android.R.color.darker_gray));
                    view.findViewById(R.id.fetch_address_button).setBackgroundResource(R.drawable.accent_btn);
                }
            } catch (IOException | IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Code 1 matches the request in getYourLocation. When permission is granted it runs the same
     * lookup, catching any exception, then disables the first fetch_address_button found on the
     * screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gps = new GPSTracker(Checkout.this);

                    if (gps.canGetLocation()) {
                        latitude = gps.getLatitude();
                        longitude = gps.getLongitude();

                    } else {
                        gps.showSettingsAlert();
                    }
                    try {
                        Geocoder geocoder;
                        List<Address> addresses;
                        geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());


                        addresses = geocoder.getFromLocation(latitude, longitude, 1); // Here 1 represent max location result to returned
                        String address = addresses.get(0).getAddressLine(0); // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex()
                        String city = addresses.get(0).getLocality();
                        stateName = addresses.get(0).getAdminArea();
                        String countryName = addresses.get(0).getCountryName();
                        View view;
                        if (findViewById(R.id.billingInfo).getVisibility() == View.VISIBLE) {
                            view = child;
                        } else {
                            view = childShip;
                        }
                        TextView street1 = ((TextView) view.findViewById(R.id.addBookStreetAddValue));
                        TextView cityTv = (TextView) view.findViewById(R.id.addBookCityValue);

                        street1.setText(address);
                        cityTv.setText(city);
                        Spinner countryDropdown = (Spinner) view.findViewById(R.id.countrySpinner);
                        for (int i = 0; i < countryDropdown.getAdapter().getCount(); i++) {

                            if (countryDropdown.getAdapter().getItem(i).toString().equalsIgnoreCase(countryName)) {
                                countryDropdown.setSelection(i);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    findViewById(R.id.fetch_address_button).setEnabled(false);
                    ((Button) findViewById(R.id.fetch_address_button)).setTextColor(getResources().getColor(android.R.color.darker_gray));
                    findViewById(R.id.fetch_address_button).setBackgroundResource(R.color.light_gray_color1);
                }
                break;
            }

            default:
                break;
        }
    }
}
