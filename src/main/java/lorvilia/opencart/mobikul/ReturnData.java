/*
 * Shows the signed-in customer's product returns as a paged list and loads more pages as the user
 * scrolls. onCreate checks connectivity, builds the screen and sends a getReturns request for page
 * 1. getReturnsResponse parses the reply into MyReturnInfo rows, installs the adapter and a scroll
 * listener, and reveals the container. When the list is idle at its last loaded row and fewer rows
 * than returnTotals are loaded, the listener asks for the next page, and
 * getReturnsResponseLazyLoad appends it to the same adapter. totalItems, pageNumber, flag and the
 * inherited responseObject are shared by all of these steps.
 */
package lorvilia.opencart.mobikul;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

public class ReturnData extends BaseActivity {
    public JSONObject each;
    public MyReturnInfoAdapter adapter;
    public ListView myReturnList;
    public List<MyReturnInfo> returnInfo;
    public ProgressBar spinner;
    Toast t;
    /**
     * Count of rows loaded so far across all pages. It is compared with the last visible position
     * to detect the end of the list, and with returnTotals to decide whether another page exists.
     */
    int totalItems;
    /**
     * Set to 1 while a next-page request is outstanding and reset to 0 once its page is appended,
     * so repeated idle events at the bottom send only one request.
     */
    int flag = 0;
    /**
     * Page last requested: 1 for the request from onCreate, then incremented before each further
     * request.
     */
    int pageNumber = 1;
    private ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The branch below depends on isInternetAvailable as it stands after isOnline. When
        // offline, only a dialog is shown, no layout is set and no request is sent.
        isOnline();
        if (!isInternetAvailable) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons only close the dialog; neither retries the request.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.intenet_unavailable))
                    .setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener)
                    .setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();

        } else {
            setContentView(R.layout.activity_return_data);
            ((RelativeLayout) findViewById(R.id.myReturnContainer)).setVisibility(View.GONE);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Login state comes from the customerData preferences. A customer who is not logged in
            // is sent to LoginActivity, and the page 1 request below is still sent.
            shared = getSharedPreferences("customerData", Context.MODE_PRIVATE);
            Boolean isLoggedIn = shared.getBoolean("isLoggedIn", false);
            if (!isLoggedIn) {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
            // The request body holds only the page number, e.g. {"page":1}.
            JSONObject jo = new JSONObject();

            try {
                jo.put("page", pageNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
                new MobikulMakeConnection(this).execute("getReturns", jo.toString());

        }
    }


    /**
     * Handles the first page. Any error value other than "1" counts as success: a fresh list is
     * built from returnData and handed to a new adapter. On "1", the server's message is shown in
     * a TextView added to the container. Either way the spinner is then hidden and the container
     * shown. If parsing throws before that point, the exception is only logged and the screen
     * stays hidden.
     */
    public void getReturnsResponse(String backresult) {
        try {
            responseObject = new JSONObject(backresult);
            if (!responseObject.getString("error").equalsIgnoreCase("1")) {

                JSONArray myReturnArray = responseObject.getJSONArray("returnData");
                // Added to rather than assigned, starting from 0, so after page 1 it equals that
                // page's size.
                totalItems += myReturnArray.length();
                returnInfo = new ArrayList<>();
                myReturnList = (ListView) findViewById(R.id.myReturnList);
                for (int i = 0; i < myReturnArray.length(); i++) {
                    each = myReturnArray.getJSONObject(i);
                    returnInfo.add(new MyReturnInfo(each.getString("return_id"), each.getString("order_id"), each.getString("name"), each.getString("status"), each.getString("date_added")));
                }
                // The listener reads the responseObject field, which later lazy responses replace,
                // so returnTotals always comes from the latest response.
                myReturnList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        try {
                            // request the next page once the last loaded item is reached and more remain
                            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                // Positions are zero-based. With 10 rows loaded the trigger is
                                // position 9; if returnTotals is 25, then 10 < 25 and page 2 is
                                // requested. A non-numeric returnTotals throws
                                // NumberFormatException, which is caught below, and no request is
                                // made.
                                if (view.getLastVisiblePosition() == totalItems - 1) {
                                    if (totalItems < Integer.parseInt(responseObject.getString("returnTotals"))) {
                                        if (flag == 0) {
                                            // Footer progress bar; getReturnsResponseLazyLoad
                                            // hides it again.
                                            findViewById(R.id.myReturnRequestBar).setVisibility(View.VISIBLE);
                                            flag = 1;
                                            pageNumber++;
                                            JSONObject jo = new JSONObject();
                                                try {
                                                    jo.put("page", pageNumber);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            new MobikulMakeConnection(
                                                    ReturnData.this).execute("getReturns", jo.toString());
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        try {
                            // One Toast is created on the first scroll and then reused with new
                            // text. With last visible position 9 and returnTotals 25, the text is
                            // "10", then the of_toast_for_no_of_item string, then "25".
                            if (t != null) {
                                t.setText(String.valueOf(view.getLastVisiblePosition() + 1) + getResources().getString(R.string.of_toast_for_no_of_item) +
                                        responseObject.getString("returnTotals"));
                            } else {
                                t = Toast.makeText(getApplicationContext(), String.valueOf(view.getLastVisiblePosition() + 1) + getResources().getString(R.string.of_toast_for_no_of_item)
                                        + responseObject.getString("returnTotals"), Toast.LENGTH_SHORT);
                            }
                            t.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Later pages are added through adapter.addAll in getReturnsResponseLazyLoad, so
                // this adapter must exist before any lazy response is handled.
                adapter = new MyReturnInfoAdapter(this, returnInfo);
                myReturnList.setAdapter(adapter);
            } else {
                // Error branch: each run adds another message view to the container list.
                View myContainerList = findViewById(R.id.myReturnContainerList);
                TextView noReturnValue = new TextView(this);
                noReturnValue.setPadding(6, 6, 0, 0);
                noReturnValue.setText(responseObject.getString("message"));
                noReturnValue.setLayoutParams(new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT));
                ((RelativeLayout) myContainerList).addView(noReturnValue);
            }
            spinner = (ProgressBar) findViewById(R.id.myprogress);
            spinner.setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.myReturnContainer)).setVisibility(View.VISIBLE);

        } catch (Exception e1) {
            Log.d("Exception", e1.toString());

        }


    }

    /**
     * Appends one further page. It hides the footer bar, adds the page's row count to totalItems,
     * builds rows from returnData and passes them to the existing adapter. flag is reset only
     * after all of that succeeds; if the JSON cannot be parsed, flag stays 1 and scrolling sends
     * no further request.
     */
    public void getReturnsResponseLazyLoad(String backresult) {
        try {
            // Replaces the shared responseObject, so the scroll listener's returnTotals checks use
            // this response from now on.
            responseObject = new JSONObject(backresult);
            findViewById(R.id.myReturnRequestBar).setVisibility(View.GONE);
            returnInfo = new ArrayList<MyReturnInfo>();
            totalItems += responseObject.getJSONArray("returnData").length();
            for (int i = 0; i < responseObject.getJSONArray("returnData").length(); i++) {
                each = responseObject.getJSONArray("returnData").getJSONObject(i);
                returnInfo.add(new MyReturnInfo(each.getString("return_id"), each.getString("order_id"), each.getString("name"), each.getString("status"), each.getString("date_added")));
            }
            adapter.addAll(returnInfo);
            flag = 0;
        } catch (JSONException e) {
            Log.d("PostConnectionLazyLoad", "" + e);
            e.printStackTrace();
        }
    }

    /**
     * Row adapter for the returns list; every text field is drawn bold on a white background.
     */
    class MyReturnInfoAdapter extends ArrayAdapter<MyReturnInfo> {
        int color = Color.parseColor("#FFFFFF");

        /**
         * Constructor. Creates the MyReturnInfoAdapter
         * for the returns passed as param
         *
         * @param context
         * @param myList
         */
        public MyReturnInfoAdapter(Context context, List<MyReturnInfo> myList) {
            super(context, R.layout.item_my_order, myList);


        }
        /**
         * View getter. Sets the view of the return ListView
         * by inflating the XML for the view and initializing the views
         * that it displays, and setting their values as per the MyReturnInfo
         * passed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                MyReturnInfo returnData = getItem(position);
                // A new row is inflated from my_return_items for every position; the view passed
                // in is not reused.
                convertView = new LinearLayout(getContext());
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (convertView != null) {
                    convertView = vi.inflate(R.layout.my_return_items, parent, false);
                }
                // 10 dp in pixels: at density 2.0 the margin is 20 px, and each side gets half of
                // it, 10 px.
                int margin = (int) (10 * getResources().getDisplayMetrics().density);
                android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(margin / 2, margin / 2, margin / 2, margin / 2);
                View Container = convertView.findViewById(R.id.containerOrder);
                Container.setLayoutParams(layoutParams);
                TextView orderView = (TextView) convertView.findViewById(R.id.myorderId);
                orderView.setText(returnData.orderId);
                orderView.setTypeface(null, Typeface.BOLD);
                orderView.setBackgroundColor(color);
                TextView returnIdView = (TextView) convertView.findViewById(R.id.returnId);
                returnIdView.setText(returnData.returnId);
                returnIdView.setTypeface(null, Typeface.BOLD);
                returnIdView.setTextSize(18);
                returnIdView.setBackgroundColor(color);
                TextView dateView = (TextView) convertView.findViewById(R.id.mydate);
                dateView.setText(returnData.date);
                dateView.setTypeface(null, Typeface.BOLD);
                dateView.setBackgroundColor(color);
                TextView shiptoView = (TextView) convertView.findViewById(R.id.customer);
                shiptoView.setText(returnData.name);
                shiptoView.setTypeface(null, Typeface.BOLD);
                shiptoView.setBackgroundColor(color);
                TextView statusView = (TextView) convertView.findViewById(R.id.myReturnstatus);
                statusView.setText(returnData.status);
                statusView.setTypeface(null, Typeface.BOLD);
                statusView.setBackgroundColor(color);
                ImageView view = (ImageView) convertView.findViewById(R.id.view);
                // The return id is stored as the icon's tag so the click handler can read it back
                // and pass it to ViewMyReturnActivity as the "returnId" extra.
                view.setTag(returnData.returnId);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String idOfChild = (String) v.getTag();
                        Intent i = new Intent(ReturnData.this, ViewMyReturnActivity.class);
                        i.putExtra("returnId", idOfChild);
                        startActivity(i);
                    }
                });
            } catch (Exception e) {
                // Any failure while binding is logged, and the partly filled row is still
                // returned.
                Log.d("Exception in getView", e.getMessage());
            }
            return convertView;
        }
    }
}
