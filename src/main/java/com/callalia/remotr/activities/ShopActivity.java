/*
 * Offers a monthly pro subscription bought through the Play Store billing service and shows how
 * much pro time the session has left. onCreate binds to the billing service only if the device can
 * resolve it; once connected, a background task fetches the product's details and writes its price
 * into the Go Pro button. Tapping the button runs a second background task for a buy intent and
 * launches it with request code 1001. onActivityResult forwards a successful purchase to the
 * server through BuyPlayRequest, then refreshes the session's pro status. billingService is null
 * until the connection is made and after it drops; onDestroy unbinds and clears it.
 */
package com.callalia.remotr.activities;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.api.BuyPlayRequest;
import com.callalia.remotr.tasks.BuyIntentTask;
import com.callalia.remotr.tasks.SkuDetailsTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ShopActivity extends AppCompatActivity  {
    /**
     * Kept so that onDestroy can unbind the same connection that onCreate bound.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set in onServiceConnected and cleared on disconnect or destroy; the Go Pro handler checks it
     * for null before using it.
     */
    private com.a.a.a.a_2 billingService;
    private RequestQueue requestQueue;
    private Button goProButton;
    private TextView daysLeftView;
    /**
     * Holds bindService's return value, so unbindService is called only for a connection that was
     * bound.
     */
    private boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                getSupportActionBar().hide();
            }
        }

        // Requests added to this queue carry the tag ShopActivity and are cancelled in onStop.
        requestQueue = Volley.newRequestQueue(this);

        daysLeftView = findViewById(R.id.daysLeft);
        // The free-version text is only a default; updateDaysLeft replaces it right away when pro
        // time remains.
        daysLeftView.setText(getResources().getString(R.string.using_free_version));
        updateDaysLeft();

        TextView description = findViewById(R.id.description);
        description.setText(Html.fromHtml(getResources().getString(R.string.pro_version_description)));

        goProButton = findViewById(R.id.goProButton);
        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (billingService != null) {
                    // The buy-intent task runs on the computation scheduler and delivers its
                    // Bundle on the main thread, where launching the intent is allowed.
                    Observable<Bundle> buyIntentTask = Observable.create(new BuyIntentTask(billingService, getPackageName(), "submontlhy112017", "subs", ""))
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread());
                    buyIntentTask.subscribe(new Observer<Bundle>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }

                        @Override
                        public void onNext(Bundle bundle) {
                            if (bundle != null) {
                                // Only RESPONSE_CODE 0 with a non-null BUY_INTENT starts the
                                // purchase flow; other codes are ignored here.
                                int response = bundle.getInt("RESPONSE_CODE");
                                if (response == 0) {
                                    PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                                    if (pendingIntent != null) {
                                        try {
                                            // 1001 is the request code that onActivityResult
                                            // checks to recognise this purchase.
                                            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                                        } catch (IntentSender.SendIntentException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    });

                    final Context context = view.getContext();
                    final Bundle fbParameters = new Bundle();
                    final String currency = "USD";
                    fbParameters.putString("fb_currency", currency);
                    fbParameters.putString("fb_content_type", "subscription");
                    fbParameters.putString("fb_content_id", "monthly");
                    // A checkout-initiated event with the value 1.99 in USD is logged on each tap
                    // while a service is bound, whether or not the purchase flow opens, because it
                    // runs right after subscribe.
                    AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, 1.99, fbParameters);
                } else {
                    // With no bound service, the tap only shows a long toast.
                    Toast.makeText(ShopActivity.this, R.string.play_services_not_available, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The billing service is bound by explicit action and package; queryIntentServices is
        // checked first so that bindService is tried only when the device can resolve it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");


        List<ResolveInfo> services = null;
        if (getPackageManager() != null) {
            services = getPackageManager().queryIntentServices(serviceIntent, 0);
        }
        if (services != null && !services.isEmpty()) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = com.a.a.a.a_2.a_3.a(service);
                    ArrayList<String> skuList = new ArrayList<> ();
                    // The details query asks for the same single subscription SKU that the Go Pro
                    // button buys.
                    skuList.add("submontlhy112017");

                    Observable<Bundle> skuDetailsTask = Observable.create(new SkuDetailsTask(billingService, getPackageName(), skuList, "subs"))
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread());

                    skuDetailsTask.subscribe(new Observer<Bundle>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onNext(Bundle bundle) {
                            if (bundle != null) {
                                int response = bundle.getInt("RESPONSE_CODE");

                                if (response == 0) {
                                    ArrayList<String> responseList = bundle.getStringArrayList("DETAILS_LIST");
                                    if (responseList != null) {
                                        for (String thisResponse : responseList) {
                                            JSONObject object = null;
                                            try {
                                                object = new JSONObject(thisResponse);

                                                // Each details entry sets the button label to the
                                                // go_pro string followed by the price and the month
                                                // string in parentheses; with the single SKU this
                                                // runs once.
                                                goProButton.setText(String.format("%s (%s/%s)", getResources().getString(R.string.go_pro), object.getString("price"), getResources().getString(R.string.month)));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            };

            // The return value is kept so that a failed bind is never unbound later.
            serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        } else {
            // On devices without the billing service, a short toast appears here, and the Go Pro
            // button later shows only its own toast.
            Toast.makeText(this, R.string.play_services_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the largest unit that still shows at least two of it: above 172800 seconds it shows
     * whole days, above 7200 whole hours, above 60 whole minutes, and otherwise the free-version
     * text. For example, 200000 seconds gives 2 days, 10000 gives 2 hours and 3000 gives 50
     * minutes, because integer division drops the remainder.
     */
    private void updateDaysLeft() {
        if (daysLeftView != null) {
            long secondsLeft = UserSession.getInstance(getApplicationContext()).getProSecondsLeft();
            if (secondsLeft > 172800) {
                daysLeftView.setText(getResources().getString(R.string.using_pro_version, (secondsLeft / 86400) + " " + getResources().getString(R.string.days)));
            } else if (secondsLeft > 7200) {
                daysLeftView.setText(getResources().getString(R.string.using_pro_version, (secondsLeft / 3600) + " " + getResources().getString(R.string.hours)));
            } else if (secondsLeft > 60) {
                daysLeftView.setText(getResources().getString(R.string.using_pro_version, (secondsLeft / 60) + " " + getResources().getString(R.string.minutes)));
            } else {
                daysLeftView.setText(getResources().getString(R.string.using_free_version));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (data != null) {
                // A missing RESPONSE_CODE extra defaults to 0, which counts as success when
                // resultCode is RESULT_OK.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                if (resultCode == RESULT_OK && responseCode == 0) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Result code ").append(resultCode).append(" response code ").append(responseCode);

                    if (purchaseData != null) {
                        // The purchase is forwarded once, with a 10 s timeout and no retries; on a
                        // successful reply the session refreshes its pro status.
                        Request<?> buyPlayRequest = new BuyPlayRequest(buildPurchaseData(purchaseData), new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                UserSession.getInstance(getApplicationContext()).refreshProStatus();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                        buyPlayRequest.setTag("ShopActivity");
                        buyPlayRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        requestQueue.add(buyPlayRequest);

                        final Context context = this;
                        final Bundle fbParameters = new Bundle();
                        final String currency = "USD";
                        fbParameters.putString("fb_currency", currency);
                        fbParameters.putString("fb_content_type", "subscription");
                        fbParameters.putString("fb_content_id", "monthly");
                        // The purchase event is logged whenever purchase data is present, without
                        // waiting for the server's reply.
                        AppEventsLogger.newLogger(context).logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, 1.99, fbParameters);
                    }

                } else {
                    // Codes 1 and 7 close with no message, 5 and 6 share one message, and any code
                    // not listed gets the generic text. For example, a non-OK resultCode with
                    // response code 0 falls to default and shows "An error occurred."
                    switch (responseCode) {
                        case 1:
                        case 7:
                            break;
                        case 2:
                            Toast.makeText(this, "Service unavailable. Network connection is down.", Toast.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Toast.makeText(this, "Billing API version is not supported for the type requested.", Toast.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Toast.makeText(this, "Requested product is not available for purchase.", Toast.LENGTH_SHORT).show();
                            break;
                        case 5:
                        case 6:
                            Toast.makeText(this, "Fatal error during the API action.", Toast.LENGTH_SHORT).show();
                            break;
                        case 8:
                            Toast.makeText(this, "Item is not owned.", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(this, "An error occurred.", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the JSON body for BuyPlayRequest: the session's auth token plus OrderId, ProductId
     * and PurchaseToken, each an empty string when absent, and PurchaseTime divided by 1000, or 0
     * when absent. For example, a purchaseTime of 1234567 becomes 1234. If purchaseData is not
     * valid JSON, an empty object is returned.
     */
    private JSONObject buildPurchaseData(String purchaseData) {
        JSONObject json = new JSONObject();
        try {
            JSONObject jsonObject = new JSONObject(purchaseData);
            json.put("Token", UserSession.getInstance(getApplicationContext()).getAuthToken());

            if (jsonObject.has("orderId")) {
                json.put("OrderId", jsonObject.getString("orderId"));
            } else {
                json.put("OrderId", "");
            }
            if (jsonObject.has("productId")) {
                json.put("ProductId", jsonObject.getString("productId"));
            } else {
                json.put("ProductId", "");
            }
            if (jsonObject.has("purchaseToken")) {
                json.put("PurchaseToken", jsonObject.getString("purchaseToken"));
            } else {
                json.put("PurchaseToken", "");
            }
            if (jsonObject.has("purchaseTime")) {
                json.put("PurchaseTime", jsonObject.getLong("purchaseTime") / 1000);
                StringBuilder builder = new StringBuilder();
                builder.append(jsonObject.getLong("purchaseTime") / 1000);
            } else {
                json.put("PurchaseTime", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on each resume, because the remaining time can change while the screen is
        // away.
        updateDaysLeft();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (requestQueue != null) {
            // Cancels only the requests tagged ShopActivity in this activity's own queue.
            requestQueue.cancelAll("ShopActivity");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are cleared after unbinding, so the Go Pro handler no longer sees a service.
        if (serviceConnection != null && serviceBound) {
            unbindService(serviceConnection);
        }
        serviceConnection = null;
        billingService = null;
    }
}
