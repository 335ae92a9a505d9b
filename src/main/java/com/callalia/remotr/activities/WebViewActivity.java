/*
 * Shows the page named by the "URL" intent extra in a WebView with JavaScript enabled and a suffix
 * on its user agent. When the boolean extra "HANDLE_REDIRECT" is true, redirectClient keeps
 * navigation inside the view and watches for a registration callback. On that callback it saves
 * the token and decoded email to UserSession, logs the sign-up, and closes the activity six
 * seconds later. A load error with that client hides the page and offers network settings. The
 * back key and up caret step back through history or close the activity.
 */
package com.callalia.remotr.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;

import java.io.UnsupportedEncodingException;

public class WebViewActivity extends Activity {

    /**
     * Set in onDestroy and reset in onCreate; it keeps onReceivedError from building a dialog for
     * an activity that is being torn down.
     */
    private boolean destroyed = false;

    private WebView webView;

    /**
     * Installed only when HANDLE_REDIRECT is true; otherwise the view keeps its default navigation
     * handling and never sees the registration callback.
     */
    private final WebViewClient redirectClient = new WebViewClient() {

        // Every '#' becomes '?' so fragment values can be read as query parameters:
        // ".../registered#token=abc&email=ZQ==" parses with token "abc" and email "ZQ==".
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // load contents of page
            view.loadUrl(url);

            // change all # to ?  so they become query parameters
            Uri uri = Uri.parse(url.replace('#', '?'));

            // check for callback URL
            if (url.contains("/registered") && uri.getQueryParameter("token") != null && uri.getQueryParameter("email") != null) {

                // TOKEN is okay as-is, but EMAIL must be base64-decoded
                byte[] emailBytes = Base64.decode(uri.getQueryParameter("email"), Base64.DEFAULT);
                // Reached only when the URL contains "/registered" and has both token and email;
                // the email is base64 and is decoded as UTF-8, and naming the charset forces the
                // checked exception caught below.
                try {
                    String token = uri.getQueryParameter("token");
                    String email = new String(emailBytes, "UTF-8");
                    UserSession session = UserSession.getInstance(getApplicationContext());
                    session.saveCredentials(token, email);

                    // log to analytics
                    AnalyticsTracker.getInstance(getApplicationContext()).send(new HitBuilders.EventBuilder()
                    .setCategory("LoginActivity")
                    .setAction("AccountRegistered")
                    .setLabel("SUCCESS")
                    .build());

                    // log the sign-up event
                    Bundle facebookParams = new Bundle();
                    facebookParams.putString("sign_up_method", "in_app");
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("sign_up", facebookParams);

                    // exit the activity shortly after registration is complete
                    Handler h = new Handler();
                    // The Handler is created on the UI thread that runs this callback, so the
                    // delayed finish runs there 6000 ms later, while the loaded callback page
                    // stays visible.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The transition-aware finish exists only from API 21 (Lollipop).
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                finishAfterTransition();
                            } else {
                                finish();
                            }
                        }
                    }, 6000L);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // log to facebook
                Bundle params = new Bundle();
                // This is outside the try block, so the event is logged even if decoding the email
                // failed.
                params.putString("fb_registration_method", "mobile");
                AppEventsLogger logger = AppEventsLogger.newLogger(WebViewActivity.this);
                logger.logEvent("fb_mobile_complete_registration", params);
            }

            // The URL was already loaded into this same view, so returning true keeps the WebView
            // from handling it a second time.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // hide the failed page
            view.setVisibility(View.GONE);

            // Once onDestroy has run, the page is only hidden and no dialog is shown.
            if (!destroyed) {

                // the internet appears to be unavailable, show an alert and exit the activity
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                        .setTitle("No network detected")
                        .setMessage("Please connect your device to the Internet or Wi-Fi network")
                        .setPositiveButton(R.string.network_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // show the network settings
                                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                // Opens the wireless settings screen, logs the choice, and then
                                // finishes this activity, so the user must reopen it after
                                // connecting.
                                startActivity(i);

                                // log to analytics
                                AnalyticsTracker.getInstance(getApplicationContext()).send(new HitBuilders.EventBuilder()
                                .setCategory("WebViewActivity")
                                .setAction("NetworkDialog")
                                .setLabel("Settings")
                                .build());

                                // after network settings are shown, exit the activity
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // log to analytics
                                AnalyticsTracker.getInstance(getApplicationContext()).send(new HitBuilders.EventBuilder()
                                .setCategory("WebViewActivity")
                                .setAction("NetworkDialog")
                                .setLabel("Cancel")
                                .build());

                                // no network connection, finish the activity
                                finish();
                            }
                        });

                // show the dialog
                builder.show();
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        // Reset so a fresh onCreate can show error dialogs again.
        destroyed = false;

        // show the up caret in the action bar
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);

            // if we're on a TV, hide the action bar
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            // On a television the action bar is hidden, though the up settings above stay in
            // place.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                getActionBar().hide();
            }
        }

        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.background_color));

        // append the app identifier to the user agent
        String userAgentString = webView.getSettings().getUserAgentString();
        // The suffix is appended to the WebView's default user agent, so every request from this
        // view carries it.
        userAgentString += " Kestrel";
        webView.getSettings().setUserAgentString(userAgentString);

        // check for the HANDLE_REDIRECT parameter
        if (getIntent().hasExtra("HANDLE_REDIRECT") && getIntent().getBooleanExtra("HANDLE_REDIRECT", false)) {
            // set the custom WebViewClient to handle redirect page loads inside the WebView
            webView.setWebViewClient(redirectClient);
        }

        // enable javascript in the WebView
        webView.getSettings().setJavaScriptEnabled(true);

        // The URL is loaded last, after the user agent, the client and the JavaScript setting are
        // applied, so the first request already uses them.
        String uriString = getIntent().getStringExtra("URL");

        // load the Uri in the webView
        webView.loadUrl(uriString);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        // Only key-down back presses are consumed; every other key, and back on other actions,
        // goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:
                    // handle backstack or finish the activity
                    goBackOrFinish();
                    handled = true;
                    break;

                default:
                    // do nothing
                    break;
            }
        }

        // optionally handle the keyDown ourselves
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                goBackOrFinish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void goBackOrFinish() {
        // History is used only when NO_HISTORY is absent, HANDLE_REDIRECT is true and the view can
        // go back; in every other case the activity closes.
        if (!getIntent().hasExtra("NO_HISTORY") && getIntent().getBooleanExtra("HANDLE_REDIRECT", false) && webView.canGoBack()) {
            // go back in the WebView history
            webView.goBack();
        } else {
            // close the activity
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so that any error callback arriving during teardown sees it.
        destroyed = true;
        super.onDestroy();
    }
}
