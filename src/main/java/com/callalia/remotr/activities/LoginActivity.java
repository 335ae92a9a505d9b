/*
 * Collects an email and password, sends them through a Volley request queue owned by the activity,
 * and closes the screen with RESULT_OK once the session holds an auth token. onCreate styles the
 * views and wires the sign-in button and the keyboard Done or Enter key to attemptLogin.
 * attemptLogin swaps the form for a progress view and queues the request. The response listener
 * either stores the token and finishes, or turns the server's error string into a numeric code for
 * showLoginResult, which restores the form, flags the matching field and logs an analytics event.
 * onResume finishes at once when a token already exists, and onStop cancels every request still
 * tagged for this screen.
 */
package com.callalia.remotr.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.api.LoginRequest;
import com.callalia.remotr.api.RequestQueueHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {
    /**
     * Created in onCreate and used by attemptLogin; the requests it holds carry the tag
     * LoginActivity so that onStop can cancel them.
     */
    private RequestQueue requestQueue;
    EditText emailField;
    EditText passwordField;
    /**
     * showProgress swaps this view and loginFormView, so that only one of the two is shown while a
     * login request is pending.
     */
    private View progressView;
    private View loginFormView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The action bar is hidden only in television UI mode; other devices keep it.
        if (getActionBar() != null) {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                getActionBar().hide();
            }
        }

        requestQueue = Volley.newRequestQueue(this);
        // Both faces are loaded from the app's assets on each onCreate; the bold one styles the
        // title and buttons, the regular one the text fields and links.
        Typeface raleway = Typeface.createFromAsset(getAssets(), "Raleway-Regular.ttf");
        Typeface ralewayBold = Typeface.createFromAsset(getAssets(), "Raleway-Bold.ttf");

        TextView title = findViewById(R.id.title);
        title.setTypeface(ralewayBold);

        Button backButton = findViewById(R.id.back_button);
        backButton.setTypeface(ralewayBold);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here keeps the result onResume last set, which is RESULT_CANCELED
                // unless a token was already stored.
                finish();
            }
        });

        // Set up the login form.
        emailField = findViewById(R.id.email);
        emailField.setTypeface(raleway);
        // Next on the email field moves to the password field, and Done on the password field
        // starts a login through the listener below.
        emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordField = findViewById(R.id.password);
        passwordField.setTypeface(raleway);
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts either the soft keyboard's Done action or a hardware Enter key; for
                // Enter only the ACTION_DOWN event counts, so the matching key-up does not start a
                // second login.
                if (id == EditorInfo.IME_ACTION_DONE
                        || (id == EditorInfo.IME_NULL && keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                // Returning false leaves any other editor action to the text view's default
                // handling.
                return false;
            }
        });

        TextView register = findViewById(R.id.register);
        register.setTypeface(raleway);
        // The label text comes from an HTML string resource, and the underline flag makes it read
        // as a link.
        register.setText(Html.fromHtml(getString(R.string.register)));
        register.setPaintFlags(register.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RegisterActivity is started without asking for a result, so this screen learns
                // of a login only through the token check in onResume.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        Button mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setTypeface(ralewayBold);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        TextView forgotPassword = findViewById(R.id.forgot_password);
        forgotPassword.setTypeface(raleway);
        forgotPassword.setText(Html.fromHtml(getString(R.string.forgot_password)));
        forgotPassword.setPaintFlags(register.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent forgotPasswordIntent = new Intent(LoginActivity.this, WebViewActivity.class);
                // The forgot-password page opens in WebViewActivity at the address built by
                // RequestQueueHolder.url; WebViewActivity reads the two boolean extras.
                forgotPasswordIntent.putExtra("URL", RequestQueueHolder.url("/account/password"));
                forgotPasswordIntent.putExtra("NO_HISTORY", true);
                forgotPasswordIntent.putExtra("HANDLE_REDIRECT", true);
                startActivity(forgotPasswordIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with deactivateApp in onPause, so the app events logger sees when this screen is
        // in front.
        AppEventsLogger.activateApp(this);
        // A non-empty auth token means the user is already logged in, for example on return from
        // another screen, so the activity reports RESULT_OK with its launching intent and closes
        // without showing the form.
        if (!UserSession.getInstance(getApplicationContext()).getAuthToken().isEmpty()) {
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else {
            // Otherwise the result defaults to canceled, so a back press reports that no login
            // happened.
            setResult(Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Attempts to sign in with the credentials entered in the login form.
     */
    private void attemptLogin() {

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        final String email = emailField.getText().toString();
        // The fields are read as typed with no local validation, so empty or malformed input goes
        // to the server and comes back as an error string.
        final String password = passwordField.getText().toString();

        // Falls back to the build ID when no Wi-Fi connection info is available.
        String macAddress = Build.ID;
        // When Wi-Fi connection info exists, its reported MAC address replaces the fallback and is
        // passed to LoginRequest along with the credentials.
        WifiManager wifimanager = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifimanager != null && wifimanager.getConnectionInfo() != null) {
            macAddress = wifimanager.getConnectionInfo().getMacAddress();
        }

        // Progress is shown before the request is queued, which hides the form so it cannot be
        // submitted again while the request is pending.
        showProgress(true);
        Request<?> loginRequest = LoginRequest.create(email, password, macAddress, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // -1000 is the catch-all code: it stays when the response has neither a token nor
                // an error, when the error string is not one of the four known ones, or when
                // reading the JSON throws.
                int loginResult = -1000;
                try {
                    if (response.has("token")) {
                        AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder().setCategory("LoginActivity")
                                .setAction("LoginResult").setLabel("SUCCESS").build());
                        // The token is stored before finishing, so later screens and this screen's
                        // onResume check see the user as logged in.
                        UserSession.getInstance(getApplicationContext()).storeLogin(response.getString("token"), email);
                        FirebaseAnalytics.getInstance(LoginActivity.this).logEvent("login", new Bundle());

                        LoginActivity.this.setResult(Activity.RESULT_OK, getIntent());
                        LoginActivity.this.finish();

                        AppEventsLogger.newLogger(LoginActivity.this).logEvent("fb_mobile_activate_app");
                        // The early return skips showLoginResult, so the progress view stays up
                        // until the activity closes.
                        return;
                    } else if (response.has("error")) {
                        // Known server errors map to codes: invalid_pass to -1, invalid_email to
                        // -2, bad_input to -3 and account_not_exists to -4. For example,
                        // {"error":"invalid_email"} gives -2, which flags the email field.
                        if (response.getString("error").equals("invalid_pass")) {
                            loginResult = -1;
                        } else if (response.getString("error").equals("invalid_email")) {
                            loginResult = -2;
                        } else if (response.getString("error").equals("bad_input")) {
                            loginResult = -3;
                        } else if (response.getString("error").equals("account_not_exists")) {
                            loginResult = -4;
                        }
                    }
                } catch (JSONException e) {
                    //unknown error
                }

                showLoginResult(loginResult);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport failure, including the timeout set below, is reported with the
                // same -1000 code as a response that could not be read.
                showLoginResult(-1000);
            }
        });
        // The tag must match the one cancelled in onStop.
        loginRequest.setTag("LoginActivity");
        // The 10000 ms timeout and 0 retries mean each attempt is sent once; if no answer arrives
        // within 10 seconds, the error listener fires.
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(loginRequest);
    }

    /**
     * Shows or hides the progress UI in place of the login form.
     */
    final void showProgress(final boolean show) {
        // The soft keyboard is hidden only when progress is being shown, and only if some view
        // holds focus.
        if (show) {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again when each fade ends, so the final state matches show
        // even if a later call's animation replaces this one.
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        loginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                // While shown, the progress view also runs the fade_in_out animation; hiding the
                // view clears that animation.
                if (show) {
                    Animation progressAnimation = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.fade_in_out);
                    progressView.startAnimation(progressAnimation);
                } else {
                    progressView.clearAnimation();
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending login requests are cancelled when the activity stops, so their listeners do not
        // run on a screen that is no longer visible.
        if (requestQueue != null) {
            requestQueue.cancelAll("LoginActivity");
        }
    }

    private void showLoginResult(int result){
        // -1000 is treated as a connectivity problem: a dialog asks the user to check the
        // connection, then the code falls through to the final else branch, which logs UNKNOWN.
        if (result == -1000) {
            new AlertDialog.Builder(LoginActivity.this)
                    .setTitle(R.string.log_in_failed)
                    .setMessage(R.string.check_internet_connection)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }

        // The form is restored for every result before any field is flagged.
        showProgress(false);
        if (result == -1) {
            passwordField.setError(getString(R.string.error_incorrect_password));
            passwordField.requestFocus();
            AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder()
                    .setCategory("LoginActivity")
                    .setAction("LoginResult")
                    .setLabel("ERROR_INVALID_PASS")
                    .build());
        } else if (result == -2) {
            AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder()
                    .setCategory("LoginActivity")
                    .setAction("LoginResult")
                    .setLabel("ERROR_INVALID_EMAIL")
                    .build());
            emailField.setError(getString(R.string.error_invalid_email));
            emailField.requestFocus();
        } else if (result == -4) {
            AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder()
                    .setCategory("LoginActivity")
                    .setAction("LoginResult")
                    .setLabel("ACCOUNT_NOT_EXISTS")
                    .build());
            // An unknown account flags the email field and also opens RegisterActivity on top of
            // this screen.
            emailField.setError(getString(R.string.error_account_not_exists));
            emailField.requestFocus();
            startActivity(new Intent(this, RegisterActivity.class));
        } else if (result == -3) {
            AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder()
                    .setCategory("LoginActivity")
                    .setAction("LoginResult")
                    .setLabel("ERROR_BAD_INPUT")
                    .build());
            // bad_input flags both fields and puts focus on the email field.
            passwordField.setError(getString(R.string.error_incorrect_password));
            emailField.setError(getString(R.string.error_invalid_email));
            emailField.requestFocus();
        } else{
            AnalyticsTracker.getInstance(getApplicationContext()).sendEvent(new HitBuilders.EventBuilder()
                    .setCategory("LoginActivity")
                    .setAction("LoginResult")
                    .setLabel("UNKNOWN")
                    .build());
        }
    }
}
