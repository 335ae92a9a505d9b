/*
 * Each test starts an AccountService on a free loopback port and publishes its URL in the
 * remotr.service.url property, which the activities send their requests to; the property is
 * cleared afterwards. Answers are posted back to the main looper, so tests poll with await, which
 * idles the looper between checks. signIn is the shared precondition for tests that need a stored
 * token. shiftStoredTimes rewrites saved timestamps to mimic device clock changes for the shop
 * checks.
 */
package com.callalia.remotr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.api.AchievementUpdateRequest;
import com.callalia.remotr.api.RequestQueueHolder;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AccountService;

/** Sign-in, registration, achievements and shop against the account-service stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AccountService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        service = new AccountService(new InetSocketAddress("127.0.0.1", 0), "stubs/data/accounts.json");
        service.start();
        // base is kept so tests can compare the URLs the app loads against this server.
        base = "http://127.0.0.1:" + service.getPort();
        System.setProperty("remotr.service.url", base);
    }

    @After
    public void tearDown() {
        service.stop();
        // Cleared so a later test does not reach a stopped server through the old URL.
        System.clearProperty("remotr.service.url");
    }

    /** Answers are posted to the main looper: idle it while polling. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, before the final check.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails with an assertion instead of
        // returning silently.
        assertTrue(done.getAsBoolean());
    }

    private static LoginActivity login(LoginActivity activity, String email, String password) {
        activity.emailField.setText(email);
        activity.passwordField.setText(password);
        // Clicks the real button, so the activity's own validation and request path run.
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    private static LoginActivity signIn() throws InterruptedException {
        LoginActivity activity = login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo@example.com", "demo1234");
        // The activity finishes only after a successful answer, so waiting for isFinishing waits
        // for the token to be stored.
        await(activity::isFinishing);
        return activity;
    }

    /** Moves every stored moment by days, as if the device clock had stood that far ahead when it was stored. */
    private static void shiftStoredTimes(Context context, int days) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Only longs above 1e12 are taken as epoch milliseconds; smaller longs, such as a
            // seconds count of 60, are left unchanged. With days = 5 each moment gains 432,000,000
            // ms.
            if (entry.getValue() instanceof Long && (Long) entry.getValue() > 1_000_000_000_000L) {
                // days is widened to long by the multiplication with 86_400_000L, so large shifts
                // do not overflow int.
                editor.putLong(entry.getKey(), (Long) entry.getValue() + days * 86_400_000L);
            }
        }
        // commit writes synchronously, so the next read already sees the shifted times.
        editor.commit();
    }

    private static String text(CharSequence text) {
        // getError returns null when a field has no error, so calling toString directly would
        // fail.
        return text == null ? null : text.toString();
    }

    @Test
    public void signInStoresTokenAndFinishesOk() throws Exception {
        LoginActivity activity = signIn();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(UserSession.getInstance(activity).getAuthToken().isEmpty());
    }

    @Test
    public void eachErrorMarksItsField() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String pass = activity.getString(R.string.error_incorrect_password), email = activity.getString(R.string.error_invalid_email);
        // Each row holds email, password, expected email error and expected password error; null
        // means that field must show no error. A known account with a wrong password marks only
        // the password, while an unknown but well-formed address marks the email with the
        // account-not-exists message.
        String[][] cases = {{"demo@example.com", "wrong", null, pass}, {"demo", "x", email, null}, {"", "", email, pass},
                {"new@example.com", "x", activity.getString(R.string.error_account_not_exists), null}};
        for (String[] c : cases) {
            // The same activity is reused for all four rows.
            login(activity, c[0], c[1]);
            await(() -> activity.emailField.getError() != null || activity.passwordField.getError() != null);
            assertEquals(c[2], text(activity.emailField.getError()));
            assertEquals(c[3], text(activity.passwordField.getError()));
        }
        // only account_not_exists opens the register screen
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No token was stored by the failed sign-ins, so forAchievement builds no request.
        assertNull(AchievementUpdateRequest.forAchievement(activity, "MASTER_BUILDER"));
    }

    @Test
    public void unreachableServiceShowsConnectionDialog() throws Exception {
        // Binding and then closing a socket yields a port that nothing listens on, so the sign-in
        // request is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        System.setProperty("remotr.service.url", "http://127.0.0.1:" + closed.getLocalPort());
        LoginActivity activity = login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "demo@example.com", "demo1234");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.check_internet_connection),
                text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // After the connection dialog the login screen stays open for another attempt.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void registeredRedirectStoresTokenAndEmail() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Clicking the description starts WebViewActivity; its intent is captured and used to
        // build that activity here.
        register.findViewById(R.id.register_description).performClick();
        Intent intent = shadowOf(register).getNextStartedActivity();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(base + "/register", shadowOf(webView).getLastLoadedUrl());

        // the page's form post, answered with the redirect the web view is handed
        HttpURLConnection post = (HttpURLConnection) new URL(base + "/register").openConnection();
        // Redirects are not followed, so the Location header of the reply can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write("email=new%40example.com&password=secret".getBytes("UTF-8"));
        // Reading a header sends the request and waits for the reply.
        String location = post.getHeaderField("Location");
        // Passing the location to the web view client mimics the web view following the redirect.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);

        String token = UserSession.getInstance(activity).getAuthToken();
        // The stored token must be the one carried in the redirect's fragment, with more
        // parameters following the ampersand.
        assertTrue(!token.isEmpty() && location.contains("#token=" + token + "&"));
        assertEquals("new@example.com", PreferenceManager.getDefaultSharedPreferences(activity).getString("Email", null));
    }

    @Test
    public void achievementsComeFromServiceAndUpdateRaisesPoints() throws Exception {
        // The achievements request needs the token that sign-in stores.
        signIn();
        ActivityController<AchievementsActivity> controller = Robolectric.buildActivity(AchievementsActivity.class).setup();
        AchievementsActivity activity = controller.get();
        TextView coins = activity.findViewById(R.id.total_coins);
        TextView progress = activity.findViewById(R.id.achievements_progress);
        ListView list = activity.findViewById(R.id.achievements_list);
        // The adapter holds one row more than the six achievements that the progress counts.
        await(() -> progress.getText().toString().equals("1/6") && list.getAdapter().getCount() == 1 + 6);
        assertEquals("10", coins.getText().toString());

        // TWO_TIMER reaches its 2 points: one more unlocked, its 20 coins added
        RequestQueueHolder.getRequestQueue(activity).add(AchievementUpdateRequest.forAchievement(activity, "TWO_TIMER"));
        await(() -> {
            // Pausing and resuming in each round makes the activity load its data again, so the
            // new progress and coin total appear.
            controller.pause().resume();
            return progress.getText().toString().equals("2/6");
        });
        // The 10 coins from before plus the 20 from TWO_TIMER give 30.
        assertEquals("30", coins.getText().toString());
    }

    @Test
    public void shopIsFreeUntilAPurchaseIsRecorded() throws Exception {
        signIn();
        // Registers a service for the billing bind intent, so the shop's binding resolves under
        // Robolectric.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo billing = new ResolveInfo();
        billing.serviceInfo = new ServiceInfo();
        billing.serviceInfo.packageName = "com.android.vending";
        billing.serviceInfo.name = "Billing";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, billing);
        ActivityController<ShopActivity> controller = Robolectric.buildActivity(ShopActivity.class).setup();
        ShopActivity activity = controller.get();
        TextView daysLeft = activity.findViewById(R.id.daysLeft);
        assertEquals(activity.getString(R.string.using_free_version), daysLeft.getText().toString());
        // the free answer came while the device date was 5 days ahead; put back, it stays free
        await(() -> PreferenceManager.getDefaultSharedPreferences(activity).getAll().values().stream().anyMatch(Long.class::isInstance));
        shiftStoredTimes(activity, 5);
        // Even with that answer time ahead of the clock, no pro seconds are reported.
        assertEquals(0, UserSession.getInstance(activity).getProSecondsLeft());

        // the billing stand-in is bound (no "not available" toast) and answers unpaid: no purchase screen
        activity.findViewById(R.id.goProButton).performClick();
        // The sleep gives the billing connection time to answer; idling then runs the callbacks it
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        // No intent sender request means no purchase screen was launched for the unpaid answer.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(UserSession.getInstance(activity).isAdFree());

        // a purchase the Play screen reported is recorded by the service, which then gives 30 days
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"1\",\"productId\":\"submontlhy112017\"}"));
        await(() -> UserSession.getInstance(activity).isAdFree());
        // a date set back behind the answer leaves no pro time; from the answer on, time passing counts it down
        shiftStoredTimes(activity, 5);
        controller.pause().resume();
        assertEquals(activity.getString(R.string.using_free_version), daysLeft.getText().toString());
        assertFalse(UserSession.getInstance(activity).isAdFree());
        // Seven days back leaves the purchase answer a net two days in the past, so 30 − 2 leaves
        // 28 days, or 27 when a partial day is dropped.
        shiftStoredTimes(activity, -7);
        controller.pause().resume();
        // The pattern accepts either count, placed into the using_pro_version string.
        assertTrue(daysLeft.getText().toString().matches(
                activity.getString(R.string.using_pro_version, "(27|28) " + activity.getString(R.string.days))));
    }
}
