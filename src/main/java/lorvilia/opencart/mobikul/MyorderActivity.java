/*
 * Shows the logged-in customer's order history as a paged list and can re-submit an old order.
 * onCreate checks connectivity, sets up the toolbar and starts the login screen if no one is
 * logged in, then callApi sends the "getOrders" request for pageNumber. getOrdersResponse parses
 * the reply into responseObject and setOrders builds the first page of rows. When the list is
 * scrolled to the last loaded row and fewer than orderTotals rows are loaded, the next page is
 * requested and getOrdersResponseLazyLoad appends it. totalItems, flag and pageNumber are the
 * paging state these methods share.
 */
package lorvilia.opencart.mobikul;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import lorvilia.opencart.mobikul.connection.MobikulMakeConnection;

public class MyorderActivity extends BaseActivity { 
	JSONObject each;
	ListView myOrderList;
	List<MyOrderInfo> orderInfo;
	MyOrderInfoAdapter adapter;
	private ActionBar actionBar;
	/**
	 * Running count of order rows loaded across all pages, compared with the server's orderTotals
	 * to decide whether another page exists.
	 */
	private int totalItems = 0;
	public SharedPreferences.Editor editor;
	String  key;
	/**
	 * 0 while no next-page request is pending, 1 while one is in flight; set in the scroll
	 * listener and reset in getOrdersResponseLazyLoad, so one scroll-to-end fires only one
	 * request.
	 */
	private int flag;
	/**
	 * One Toast is kept and its text replaced, so the position counter updates in place instead of
	 * queuing a new toast on every scroll event.
	 */
	private Toast t;
	/**
	 * Page sent to the server; starts at 1 and is incremented just before each lazy-load request.
	 */
	protected int pageNumber=1;
	
	@Override
	protected void onResume() { 
		
		// itemCart can be null before the options menu exists; the badge is refreshed from the
		// stored "cartItems" count, which defaults to "0".
		if(itemCart!=null){
		SharedPreferences customerDataShared = getSharedPreferences("customerData",Context.MODE_PRIVATE); 
		LayerDrawable icon = (LayerDrawable) itemCart.getIcon();
		Utils.setBadgeCount(this, icon, customerDataShared.getString("cartItems","0"));
		}
		super.onResume();
	}
	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOnline();
		// Offline branch only shows a dialog whose buttons do nothing; no layout is set and no
		// request is made.
		if (!isInternetAvailable) {
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.intenet_unavailable))
			.setNegativeButton(getResources().getString(android.R.string.cancel), dialogClickListener).setPositiveButton(getResources().getString(android.R.string.ok), dialogClickListener).show();
		} else {
			setContentView(R.layout.activity_myorder);
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			RelativeLayout myorderContainer = (RelativeLayout) findViewById(R.id.myorderContainer);
			// Hidden until setOrders has a response, which then hides the spinner and shows the
			// container.
			myorderContainer.setVisibility(View.GONE);
			shared = getSharedPreferences("customerData",Context.MODE_PRIVATE);
			Boolean isLoggedIn = shared.getBoolean("isLoggedIn", false);
			// The login screen is started but this method carries on, so callApi still runs.
			if(!isLoggedIn) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			
			callApi();
			findViewById(R.id.sellerOrderFilter).setVisibility(View.GONE);
		}
	}
	/**
	 * Builds the request body from the current page, e.g. {"page":2} after the first lazy load.
	 */
	public void callApi(){
		JSONObject jo = new JSONObject();
		try {
			jo.put("page", pageNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new MobikulMakeConnection(this).execute("getOrders", jo.toString());
		
	
	}
	
	Object response = null;
	public void getOrdersResponse(String backresult){
		try{
			responseObject = new JSONObject(backresult);
			setOrders();
		}
		catch (JSONException e) {
			e.printStackTrace();
			findViewById(R.id.myorderprogress).setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
		}
	}
	
	JSONObject myorders;
	Object myorderResponse = null;
	private Dialog progress;
	private ProgressBar spinner;
	
	/**
	 * Any error value other than "1" counts as success: a fresh row list is built from orderData,
	 * the scroll listener and a new adapter are installed. On "1" the server's message is shown in
	 * error_tv. In both cases the spinner is hidden and the container shown; any exception is only
	 * logged.
	 */
	protected void setOrders() {
		try {
			if(!responseObject.getString("error").equalsIgnoreCase("1")) {
				JSONArray myorderArray = responseObject.getJSONArray("orderData");
				
		    	// E.g. a first page of 10 orders makes totalItems 10.
		    	totalItems = totalItems + myorderArray.length();
				orderInfo = new ArrayList<MyOrderInfo>();
				myOrderList = (ListView) findViewById(R.id.myorderLayout);
				for(int i = 0 ; i < myorderArray.length() ; i++ ) {
					each = myorderArray.getJSONObject(i);
					orderInfo.add(new MyOrderInfo(each.getString("orderId"), each.getString("dateAdded"), each.getString("name") , each.getString("status"), each.getString("total"), each.getString("products")));
				}
				
				 myOrderList.setOnScrollListener(new AbsListView.OnScrollListener() {
					 
				       
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						try {
						if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					        // Worked example with 10 rows loaded and orderTotals 25: last visible
					        // index 9 equals 10 - 1, 10 < 25 and flag is 0, so page 2 is
					        // requested. After it adds 10 rows, page 3 fires at index 19; once 25
					        // are loaded, 25 < 25 fails and paging stops.
					        if(view.getLastVisiblePosition() == totalItems - 1) {
					             // orderTotals comes back as a string and is parsed here; a
					             // non-numeric value throws NumberFormatException, which is caught
					             // and logged, and no page is requested.
					             if(totalItems < Integer.parseInt(responseObject.getString("orderTotals"))) {
					            	 if(flag==0) {
										 findViewById(R.id.myOrderRequestBar).setVisibility(View.VISIBLE); 
					            		  flag = 1;
										  pageNumber++;
										callApi();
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

					@SuppressLint("ShowToast")
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						try {
							if(t!=null) {
							// Text is the 1-based last visible position, the localized separator
							// and the total, e.g. 10, then the separator, then 25.
							t.setText(((view.getLastVisiblePosition())+1) + MyorderActivity.this.getResources().getString(R.string.of_toast_for_no_of_item) + responseObject.getString("orderTotals")  );
							} else {
								t = Toast.makeText(getApplicationContext(), ((view.getLastVisiblePosition())+1) + MyorderActivity.this.getResources().getString(R.string.of_toast_for_no_of_item) + responseObject.getString("orderTotals")  , Toast.LENGTH_LONG);
							}
							t.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// This adapter is kept in a field so getOrdersResponseLazyLoad can append later
				// pages to it.
				adapter = new MyOrderInfoAdapter(this, orderInfo);
				myOrderList.setAdapter(adapter);
			}
			
			else {
				TextView noOrderView = (TextView) findViewById(R.id.error_tv);
				noOrderView.setText(responseObject.getString("message"));
				noOrderView.setVisibility(View.VISIBLE);
			}
			spinner = (ProgressBar) findViewById(R.id.myorderprogress);
				spinner.setVisibility(View.GONE); 
			RelativeLayout myorderContainer = (RelativeLayout) findViewById(R.id.myorderContainer);
			myorderContainer.setVisibility(View.VISIBLE);
		} catch(Exception e) {
			Log.d("Exception", e.toString());
		}
	}
	
	/**
	 * Parses a later page, hides the request bar, adds this page's row count to totalItems and
	 * appends only the new rows through adapter.addAll. The "error" field is not checked here.
	 * responseObject is replaced, so the scroll listener reads orderTotals from the latest page.
	 * If parsing throws, flag stays 1 and no further page is requested.
	 */
	public void getOrdersResponseLazyLoad(String backresult){
		try {  
			responseObject = new JSONObject(backresult); 
			findViewById(R.id.myOrderRequestBar).setVisibility(View.GONE); 
		          orderInfo = new ArrayList<MyOrderInfo>();
		          totalItems = totalItems + responseObject.getJSONArray("orderData").length();
		        for(int i = 0 ; i < responseObject.getJSONArray("orderData").length() ; i++ ) {
		          each = responseObject.getJSONArray("orderData").getJSONObject(i);
		          orderInfo.add(new MyOrderInfo(each.getString("orderId"), each.getString("dateAdded"), each.getString("name") , each.getString("status"), each.getString("total"), each.getString("products")));
		        }
		      adapter.addAll(orderInfo);
		      flag = 0;
		        }
		        catch (JSONException e) {
			e.printStackTrace();
		}
	  }

	
	
	/**
	 * Sends a "mobikulCustomerReOrder" SOAP request whose "attributes" property is a JSON string
	 * of storeId, customerId and the order id passed as the first argument. The parsed reply goes
	 * into the task's own responseObject, leaving the order list's one to the paging, and
	 * onPostExecute reads it to either open the cart or show the server's message.
	 */
	private class ReOrder extends AsyncTask <String,String,Object> {
		private JSONObject responseObject;
		@Override
		protected String doInBackground(String... arguments) {
			try {
			 String orderId = arguments[0];
			 
				HttpTransportSE ht = getHttpTransportSE();
			// A stored SESSION_ID of "Session_Not_Loggin" means a fresh session id is fetched and
			// put in Singleton, and the pref is then set to "noSessionId" so the next run skips
			// this step.
			boolean renewed = (configShared.getString("SESSION_ID", "5")).equalsIgnoreCase("Session_Not_Loggin");
			if(renewed) {
				String session_id   = SplashScreen.sessionObj.getSessionId(ht);
				Singleton.getInstance().setSessionId(session_id);
				editor = configShared.edit();
				editor.putString("SESSION_ID", "noSessionId");
				editor.commit();
			}
		    SoapObject myorderRequest = new SoapObject(NAMESPACE, "mobikulCustomerReOrder");

		    SoapSerializationEnvelope requestEnvelop = getSoapSerializationEnvelope(myorderRequest);

		    myorderRequest.addProperty("sessionId", Singleton.sessionId);

			JSONObject jo = new JSONObject();
		    jo.put("storeId", configShared.getString("storeId", "1")); 
			jo.put("customerId" , getSharedPreferences("customerData",Context.MODE_PRIVATE).getString("customerId",""));
			jo.put("incrementId",orderId); 

		    
		    String jsonAsString = jo.toString();
		    
		    PropertyInfo stringArrayPropertyInfo = new PropertyInfo();
	    	stringArrayPropertyInfo.setName("attributes");
	    	stringArrayPropertyInfo.setValue(jsonAsString);
	    	stringArrayPropertyInfo.setType(jsonAsString.getClass());
	    	myorderRequest.addProperty(stringArrayPropertyInfo);
		    // Repeats the call until it completes without an IOException; each failure is logged
		    // and the third one ends the task with "no".
		    int tries = 0;
		    while(true)
		    {
		    	try
			    {
			      ht.call(NAMESPACE, requestEnvelop);
			      break;
			    }
			    catch (IOException ex)
			    {
			      Log.d("create account ", "Io exception bufferedIOStream closed" + ex);
			      if (++tries == 3) {
			    	  return "no";
			      }
			    }
		    }
		    
		    Log.d("signal", "here");
		    try {
		    	myorderResponse = requestEnvelop.getResponse();
		    }
		    catch (SoapFault fault) {
				Log.d("Exception sessionId", fault.getMessage());
				if (renewed) {
					return "no";
				}
				editor = configShared.edit();
			    editor.putString("SESSION_ID", "Session_Not_Loggin");
			    editor.commit();
			   new ReOrder().execute(orderId);
		    	cancel(true);
		    	return "no";
			}
		    String myorderResponseAsString = myorderResponse.toString();
		    responseObject = new JSONObject(myorderResponseAsString);
		    
			}
		    catch (Exception e) {
		    	Log.d("Exception in ReOrder conn", e.toString());
				return "no";
			}
		    // The "yes"/"no" result is not read by onPostExecute, which relies only on
		    // responseObject.
		    return "yes";
		}

		@Override
		protected void onPostExecute(Object backresult) {
			super.onPostExecute(backresult);
			try {
				progress.dismiss();
				// Error "0" shows the message as a toast and opens Cart; any other value shows it
				// in an OK dialog.
				if(responseObject.getString("error").equalsIgnoreCase("0")) {
					Toast.makeText(getApplicationContext(),responseObject.getString("message"), Toast.LENGTH_SHORT).show();
					Intent i = new Intent(MyorderActivity.this, Cart.class);
					startActivity(i);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyorderActivity.this);
					builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setMessage(responseObject.getString("message")).show();
					
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.shop_unreachable, Toast.LENGTH_SHORT).show();
			}
		}
		   
		  }
	
	/**
	 * getView discards the recycled convertView: it always creates a LinearLayout and then
	 * inflates item_my_order, so every row is built anew.
	 */
	@SuppressLint("InflateParams") 
	class MyOrderInfoAdapter extends ArrayAdapter<MyOrderInfo> {
		
		/**
		 * White background applied to each text field of a row.
		 */
		int color = Color.parseColor("#FFFFFF");	
		
		public MyOrderInfoAdapter(Context context, List<MyOrderInfo> myList) {
			super(context, R.layout.item_my_order , myList);
		}
		 @Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			 try {
				MyOrderInfo orderData = getItem(position);
			    convertView = new LinearLayout(getContext());
				 LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        if(convertView != null) {
			        	convertView = vi.inflate(R.layout.item_my_order, parent, false);
			        }
			        final TextView orderView = (TextView) convertView.findViewById(R.id.myorderId);
			       orderView.setText(getResources().getString(R.string.order_id)+ " #" +orderData.order_id); 
			        orderView.setTypeface(null, Typeface.BOLD);
			        orderView.setTextSize(18);  
			        orderView.setBackgroundColor(color);
			        // The order id is stored as the view's tag so the click handler can read it
			        // back; both this text and the image open ViewMyOrderActivity with it as the
			        // "orderId" extra.
			        orderView.setTag(orderData.order_id);
			        orderView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String idOfChild = (String) v.getTag();
							Intent i = new Intent(MyorderActivity.this, ViewMyOrderActivity.class); 
							i.putExtra("orderId", idOfChild);
							startActivity(i);	
						}
					});
			       final TextView dateView = (TextView) convertView.findViewById(R.id.myorderdate);
			       dateView.setText(orderData.date); 
			       dateView.setTypeface(null, Typeface.BOLD); 
			       dateView.setBackgroundColor(color);  
			       final TextView shiptoView = (TextView) convertView.findViewById(R.id.myorderCustomerName);
			       shiptoView.setText(orderData.customer); 
			       shiptoView.setTypeface(null, Typeface.BOLD);
			       shiptoView.setBackgroundColor(color);
			       final TextView ordertotalView = (TextView) convertView.findViewById(R.id.myorderordertotal);
			       ordertotalView.setText(orderData.order_total);
			       ordertotalView.setTypeface(null, Typeface.BOLD);
			       ordertotalView.setBackgroundColor(color);
			       final TextView noOfProducts = (TextView) convertView.findViewById(R.id.no_of_products);
			       noOfProducts.setText(orderData.no_of_products);
			       noOfProducts.setTypeface(null, Typeface.BOLD);
			       noOfProducts.setBackgroundColor(color);
			       final TextView statusView = (TextView) convertView.findViewById(R.id.myorderstatus);
			       statusView.setText(orderData.status); 
			       statusView.setTypeface(null, Typeface.BOLD);
			       statusView.setBackgroundColor(color);			  
	   		   ImageView viewOrder = (ImageView) convertView.findViewById(R.id.floatingvieworder);
	       	   viewOrder.setTag(orderData.order_id);
	           viewOrder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String idOfChild = (String) v.getTag();
					Intent i = new Intent(MyorderActivity.this, ViewMyOrderActivity.class); 
					i.putExtra("orderId", idOfChild);
					startActivity(i);	
				}
			});
	           convertView.findViewById(R.id.reorder).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progress = android.app.ProgressDialog.show(MyorderActivity.this, getResources().getString(R.string.please_wait),
							getResources().getString(R.string.processing_request_response), true);
					new ReOrder().execute(orderData.order_id);
				}
			});
			         
			 }catch(Exception e){
					Log.d("Exception in getView", e.getMessage());
					e.printStackTrace();
					trackException(e, MyorderActivity.this);
					
				}
			return convertView;
	   	}
	  }
	
}
