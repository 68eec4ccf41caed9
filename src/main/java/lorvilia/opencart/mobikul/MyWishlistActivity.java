/*
 * Shows the customer's wishlist and lets them open, add to cart or remove each item. onCreate
 * checks connectivity, builds the screen and sends a getWishlist request. getWishlistResponse
 * parses the reply into responseObject and inflates one row for each wishlistData entry, tagging
 * each row's views with its index or its product id. The click listeners read those tags back and
 * index into responseObject, so it must hold the list before any row is tapped. Add-to-cart and
 * remove requests share the progress field, which addToCartResponse and removeFromWishlistResponse
 * dismiss before they parse.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.analytics.MobikulApplication;
import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

public class MyWishlistActivity extends BaseActivity{
    /**
     * Last parsed reply; holds the wishlistData array that the row tags index into, and
     * removeFromWishlistResponse overwrites it just before the activity restarts.
     */
    public JSONObject responseObject;
    ActionBar actionBar;
    /**
     * Blocking dialog shown while an add-to-cart or remove request runs; the response handlers
     * dismiss it, so it is set before each such request is sent.
     */
    private Dialog progress;
    /**
     * Display width in pixels, read in onCreate; thumbnails load at a third of it, so a width of
     * 1080 gives 360 by 360.
     */
    int screen_width;

    ProgressBar spinner;

    private View.OnClickListener onClickNameAndImageListener = new View.OnClickListener() {         //  on click on the name or the image moves to the particular Product
        @Override
        public void onClick(View v) {
            // The tag is the row index set in getWishlistResponse, so 0 for the first row selects
            // the first entry of wishlistData.
            int index = (int)v.getTag();
            String productName = "";
            String productId = "";

            // If parsing fails, the empty id and name are still sent to the product screen.
            try {
                productName = responseObject.getJSONArray("wishlistData").getJSONObject(index).getString("name");
                productId = responseObject.getJSONArray("wishlistData").getJSONObject(index).getString("product_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(MyWishlistActivity.this,mMobikulApplication.viewProductSimple());

            intent.putExtra("idOfProduct", productId);  //To take the id of product
            intent.putExtra("nameOfProduct",productName);  //To take the name of product
            startActivity(intent);
        }
    };

    @Override
    public void isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // Needs an active network that reports both connected and available; with no network at
        // all netInfo is null and the result is false.
        isInternetAvailable =  (netInfo != null && netInfo.isConnected() && netInfo.isAvailable());
    }

    @Override
    protected void onResume() {                          //will be called when Activity is displayed
        if(itemCart!=null) {                                  //Only once the cart menu item exists
            SharedPreferences customerDataShared = getSharedPreferences("customerData", MODE_PRIVATE);
            // Badge text comes from the cached cartItems value, or "0" when none has been stored.
            LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
            Utils.setBadgeCount(this, icon, customerDataShared.getString("cartItems", "0"));
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOnline();
        // Offline: only the alert is shown, with no layout set and no request made, and both
        // buttons just close the dialog.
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
            builder.setMessage(getResources().getString(R.string.intenet_unavailable)).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
        }
        else {
            setContentView(R.layout.activity_my_wishlist);
            mMobikulApplication = (MobikulApplication) getApplication();
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            if (actionBar != null) {                      //   To make back button on the toolbar
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            LinearLayout wishlistContainer = (LinearLayout) findViewById(R.id.mywishlistContainer);
            // Stays hidden until getWishlistResponse adds a row, so an empty list never shows the
            // container.
            wishlistContainer.setVisibility(View.GONE);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screen_width = size.x;
            Boolean isLoggedIn = getSharedPreferences("customerData", MODE_PRIVATE).getBoolean("isLoggedIn", false);
            // Opens login on top but does not return, so the wishlist request is still sent.
            if(isLoggedIn==false){                                                       //  Not logged In
                Intent intent = new Intent(this,LoginActivity.class);
                startActivity(intent);
            }
            new MobikulMakeConnection(this).execute("getWishlist", jo.toString());
        }
    }

    /**
     * Parses the wishlist reply and builds one row per entry; any error value other than "1"
     * counts as success. Any exception, including a missing key in one entry, hides the spinner
     * and shows the shop-unreachable toast, and rows already added stay in place.
     */
    public void getWishlistResponse(String backresult) {
        JSONArray mywishlistArray = null;
        try {
            responseObject = new JSONObject(backresult);
            if (!responseObject.getString("error").equalsIgnoreCase("1")) {
                mywishlistArray = responseObject.getJSONArray("wishlistData");
                LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
                for(int i=0; i<mywishlistArray.length(); i++) {
                    JSONObject each = mywishlistArray.getJSONObject(i);
                    View childView = getLayoutInflater().inflate(R.layout.item_my_wishlist, null);
                    // This string tag lets updateMyWishlist find row i again with findViewWithTag.
                    childView.setTag("my_wishlist_item" + i);
                    LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rlParams.setMargins(10, 10, 10, 10);
                    mywishlistLayout.addView(childView, rlParams);

                    TextView name = (TextView) childView.findViewById(R.id.name);
                    name.setText(Html.fromHtml(each.getString("name")));
                    // Integer index tag, read back by onClickNameAndImageListener.
                    name.setTag(i);
                    name.setOnClickListener(onClickNameAndImageListener);


                    childView.findViewById(R.id.sku).setVisibility(View.GONE);

                    TextView qty = (TextView) childView.findViewById(R.id.qty);
                    qty.setText(getResources().getString(R.string.stock) +": "+each.getString("stock"));      //  To set the  Stock Avaialibilty text
                    TextView price = (TextView) childView.findViewById(R.id.price);

                    TextView newPrice = (TextView) childView.findViewById(R.id.newPrice);
                    // The reply uses the text "false" for no value. With a special, both prices
                    // show and the old one is struck through; with only a price, newPrice is
                    // hidden; if both are "false", neither view changes.
                    if (!each.getString("special").equalsIgnoreCase("false")) {       //  There is a special Price so that is showwn first,always
                        newPrice.setText(each.getString("special"));
                        price.setText(each.getString("price")); //  Strikeout effect of the price
                        price.setPaintFlags(newPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        price.setTextSize(11.5f);
                        price.setTextColor(Color.parseColor("#808080"));
                        price.setVisibility(View.VISIBLE);
                    } else if (!each.getString("price").equalsIgnoreCase("false")) {    //  There is no specila Price, so the result of this condition is important
                        price.setText(each.getString("price"));
                        newPrice.setVisibility(View.GONE);
                    }
                    TextView addToCart = (TextView) childView.findViewById(R.id.addToCart);
                    RelativeLayout deleteItem = (RelativeLayout) childView.findViewById(R.id.removeFromWishlist);
                    // Delete is tagged with the product id itself rather than the index, and that
                    // id becomes the request payload.
                    deleteItem.setTag(each.getString("product_id"));
                    deleteItem.setOnClickListener(onClickDeleteItemListener);

                    ImageView product_image = (ImageView) childView.findViewById(R.id.product_image);
                    LoadImagewithPicasso lipObject = LoadImagewithPicasso.getContext(this);
                    // An empty thumb string leaves the image view without any load.
                    if (!each.getString("thumb").equalsIgnoreCase("")) {
                        lipObject.loadImageWithPlaceholder(product_image, each.getString("thumb"), screen_width / 3, screen_width / 3);
                    }
                    product_image.setTag(i);
                    product_image.setOnClickListener(onClickNameAndImageListener);

                    String tagString;
                    // Tag is "index/mode": the third row with options gets "2/1", which the
                    // listener treats as open the product page, while "2/0" adds it to the cart.
                    if ("true".equalsIgnoreCase(each.getString("hasOption"))) {                    //   If there are options, then go to details = 1
                        tagString = i + "/" + 1;
                        addToCart.setText(R.string.view_details);
                        addToCart.setTag(tagString);
                    }
                    else {                                                          //0 is for "Add to Cart"
                        tagString = i + "/" + 0;
                        addToCart.setTag(tagString);
                        addToCart.setText(R.string.add_to_cart);
                    }
                    addToCart.setOnClickListener(onCLickAddToCartListener);

                    // Made visible inside the loop, so it only appears once at least one row
                    // exists.
                    LinearLayout wishlistContainer = (LinearLayout) findViewById(R.id.mywishlistContainer);
                    wishlistContainer.setVisibility(View.VISIBLE);
                }
            }
            else {
                ((TextView)findViewById(R.id.emptyText)).setText(responseObject.getString("message"));
                (findViewById(R.id.emptyText)).setVisibility(View.VISIBLE);
            }
            // Reached after both a success and an error-message reply, so the spinner hides either
            // way.
            spinner = (ProgressBar)findViewById(R.id.mywishlistprogress);
            spinner.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            findViewById(R.id.mywishlistprogress).setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
        }
    }


    public void addToCartResponse(String backresult) {          // On response to add Response is called
        // Dismissed first, so the dialog closes even when parsing fails.
        progress.dismiss();
        try {
            JSONObject AddtoCartobject;
            AddtoCartobject = new JSONObject(backresult);
            // Only "0" counts as success here, unlike getWishlistResponse, which treats only "1"
            // as failure.
            if (AddtoCartobject.getString("error").equalsIgnoreCase("0")) {                                 //  When can be added
                Toast.makeText(getApplicationContext(), Html.fromHtml(AddtoCartobject.getString("message")), Toast.LENGTH_SHORT).show();
            } else {                     // When cannt be addded to th eCart
                Toast.makeText(getApplicationContext(), "Can't be added", Toast.LENGTH_SHORT).show();
            }

            String totalCount = AddtoCartobject.getString("total");
            // Keeps the text before the first space as the count, so a total of "2 items" stores
            // "2" in cartItems, and the badge shows it.
            totalCount = totalCount.substring(0, totalCount.indexOf(" "));
            SharedPreferences.Editor editor = getSharedPreferences("customerData", MODE_PRIVATE).edit();
            editor.putString("cartItems", totalCount);
            editor.apply();
            SharedPreferences customerDataShared = getSharedPreferences("customerData", MODE_PRIVATE);
            LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
            Utils.setBadgeCount(this,icon,customerDataShared.getString("cartItems", "0"));   //  the tota l number of items in cart
        } catch(JSONException e) {
            Log.d("Exception", e.toString());
            e.printStackTrace();
        }
    }

    private View.OnClickListener onCLickAddToCartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Splits the "index/mode" tag from getWishlistResponse; mode "0" adds one unit to the
            // cart, and any other mode opens the product page.
            String tag = (String)v.getTag();
            String[] split = tag.split("/");
            int position = Integer.parseInt(split[0]);
            if(split[1].equals("0")) {
                // Login is checked at click time; when not logged in, only a prompt appears and
                // nothing is sent.
                Boolean isLoggedIn = getSharedPreferences("customerData", MODE_PRIVATE).getBoolean("isLoggedIn", false);       //  First checks for login Status
                if(isLoggedIn) {                                              //  If it is true
                    progress = ProgressDialog.show(MyWishlistActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
                    progress.setCanceledOnTouchOutside(false);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("product_id", responseObject.getJSONArray("wishlistData")
                                .getJSONObject(position).getString("product_id")); //  passing the productId to be added to the Cart
                        jo.put("quantity", "1");                                //  PAssing that Quantity is one
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    new MobikulMakeConnection(MyWishlistActivity.this).execute("addToCart", jo.toString());
                }
                else {             //   For DailogBoox
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Only OK acts, by opening login; Cancel just closes the dialog.
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent loginIntent = new Intent(MyWishlistActivity.this,LoginActivity.class);
                                    startActivity(loginIntent);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(MyWishlistActivity.this);
                    builder.setMessage(R.string.you_are_not_logged_in_please_login_to_continue).setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                            .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
                }
            }
            else {
                Intent intent = new Intent(MyWishlistActivity.this,mMobikulApplication.viewProductSimple());
                try {
                    intent.putExtra("idOfProduct", responseObject.getJSONArray("wishlistData").getJSONObject(position).getString("product_id"));  //To take the id of product
                    intent.putExtra("nameOfProduct",responseObject.getJSONArray("wishlistData").getJSONObject(position).getString("name"));
                } catch(NumberFormatException | JSONException e) {
                    e.printStackTrace();
                }
                startActivity(intent);
            }
        }
    };

    private View.OnClickListener onClickDeleteItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Product id that getWishlistResponse set as the tag of the delete control.
            final String itemId = (String)v.getTag();
            AlertDialog.Builder alert = new AlertDialog.Builder(MyWishlistActivity.this);
            alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // removeFromWishlistResponse dismisses this field, so it must be shown before
                    // the request goes out.
                    progress = ProgressDialog.show(MyWishlistActivity.this,getResources().getString(R.string.please_wait),getResources().getString(R.string.updating_wishlist), true);
                    progress.setCanceledOnTouchOutside(false);
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("product_id", itemId);
                        new MobikulMakeConnection(MyWishlistActivity.this).execute("removeFromWishlist", jo.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            alert.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Canceled.
                }
            });
            alert.setMessage(getResources().getString(R.string.add_to_wishlist_ques)).show();
        }
    };


    /**
     * Shows the server message, then restarts the activity with its own intent, so onCreate runs
     * again and fetches the list afresh. A parse failure is only logged and the screen stays as it
     * was.
     */
    public void removeFromWishlistResponse(String backresult) {
        progress.dismiss();
        try {
            responseObject = new JSONObject(backresult);
            Toast.makeText(getApplicationContext(), responseObject.getString("message"), Toast.LENGTH_SHORT).show();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        } catch (Exception e) {
            Log.d("Exception", e.toString());
        }
    }

    /**
     * Collects the id and the quantity text of each row, found through the "my_wishlist_item"
     * tags, into an array of id and qty objects, then opens the progress dialog. The row count
     * comes from responseObject, which matches the rows built from it.
     */
    public void updateMyWishlist(View v) {
        try {
            int noOfItemsInWishList = responseObject.getJSONArray("wishlistData").length();
            JSONArray UpdatewishListJSONArray = new JSONArray();
            LinearLayout mywishlistLayout = (LinearLayout) findViewById(R.id.mywishlistLayout);
            for (int i = 0; i < noOfItemsInWishList; i++) {
                EditText qty = (EditText) mywishlistLayout.findViewWithTag("my_wishlist_item" + i).findViewById(R.id.qty);
                JSONObject temp = new JSONObject();
                temp.put("id", responseObject.getJSONArray("wishlistData").getJSONObject(i).getString("id"));
                temp.put("qty", qty.getText().toString());
                UpdatewishListJSONArray.put(i, temp);
            }
            progress = ProgressDialog.show(MyWishlistActivity.this, getResources().getString(R.string.please_wait), getResources().getString(R.string.processing_request_response), true);
            progress.setCanceledOnTouchOutside(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
