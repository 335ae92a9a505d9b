/*
 * Runs MainActivity's host list against a local StreamingHost and AccountService. setUp starts
 * both servers, points the app at the service through a system property, and signs in through
 * LoginActivity, so every test begins signed in. The tests check how account, manually added and
 * broadcast hosts merge and sort, and that a tap starts ConnectionActivity. They also check that a
 * hand-edited host persists in shared preferences across a restart, and that the menu, intro,
 * settings and help screens open and behave. await polls a condition while draining the main
 * looper, because replies from the servers arrive on other threads.
 */
package com.callalia.remotr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.toolbox.Volley;
import com.callalia.remotr.R;
import com.callalia.remotr.adapters.SortedEntryList;
import com.callalia.remotr.adapters.StreamerAdapter;
import com.callalia.remotr.model.Device;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import rx.subscriptions.CompositeSubscription;

import standin.AccountService;
import standin.StreamingHost;

/** The host list against both stand-ins on 127.0.0.1, and the screens its menu opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StreamingHost host;
    private AccountService service;
    private int hostPort;
    /**
     * Set by startMain and paused and stopped in tearDown. It stays null in tests that never start
     * MainActivity.
     */
    private ActivityController<MainActivity> main;
    /**
     * Default preferences of the Robolectric application. Tests seed them before starting
     * MainActivity and read back what it stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the host bind any free port; start returns the port actually bound. The
        // account data below embeds that port, so the account's host points at this server.
        host = new StreamingHost(0, 7, "stubs/data/apps.json", "stubs/data/video.h264", "stubs/data/audio.mp3");
        hostPort = host.start();
        // One account with one host, Id 9 and named Account, at the host's real port. That is the
        // entry the host list shows as Account.
        File data = File.createTempFile("accounts", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), ("{achievements: [], accounts: [{email: 'me@example.com', password: 'pw', achievements: {},"
                + " hosts: [{Id: 9, Name: 'Account', Port: " + hostPort + ", IP: '127.0.0.1'}]}]}").getBytes("UTF-8"));
        // Port 0 again lets the service pick a free port. The system property tells the app the
        // service's URL, and tearDown clears it so later test classes don't inherit it.
        service = new AccountService(new InetSocketAddress("127.0.0.1", 0), data.getPath());
        service.start();
        System.setProperty("remotr.service.url", "http://127.0.0.1:" + service.getPort());
        // Signs in through the real login screen. await holds until LoginActivity finishes, which
        // needs the service's reply to be handled on the main looper.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.emailField.setText("me@example.com");
        login.passwordField.setText("pw");
        login.findViewById(R.id.email_sign_in_button).performClick();
        await(login::isFinishing);
    }

    @After
    public void tearDown() throws Exception {
        service.stop();
        host.stop();
        System.clearProperty("remotr.service.url");
        // main is null when a test never called startMain.
        if (main != null) {
            main.pause().stop();
        }
    }

    /**
     * Up to 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so callbacks
     * posted from network threads run. The final assert fails the test if the condition never
     * held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds MainActivity through create, start and resume. The host list is read as the first
     * child of the content frame, so the cast fails if the layout root is not a ListView.
     */
    private ListView startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return (ListView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Device names in list order, joined by commas. position relies on no name containing a comma.
     */
    private static String names(ListView list) {
        return IntStream.range(0, list.getCount()).mapToObj(i -> ((Device) list.getItemAtPosition(i)).name)
                .collect(Collectors.joining(","));
    }

    @Test
    public void accountManualAndBroadcastHostsAreListedInOrderAndTapConnects() throws Exception {
        // One manual host with LastConnected 50, and a last-connected time of 100 stored for
        // account host Id 9. So Account must sort ahead of Manual.
        prefs.edit().putString("ManuallyAddedStreamers", "[{Name: 'Manual', Type: 0, LastConnected: 50, LocalIP: ['127.0.0.2']}]")
                .putLong("LastConnected9", 100).apply();
        ListView list = startMain();
        // Waits for all three rows and for the host's log line showing it answered the probe for
        // Id 9 as not itself. That way the proxied flags are settled before the order is checked.
        await(() -> list.getCount() == 3 && host.received.contains("probe id 9 -> not this host"));
        // proxied first (the stand-in's broadcast), then the most recently connected
        assertEquals("StandInHost,Account,Manual", names(list));
        // The account host was answered as not this host, so it stays unproxied.
        assertFalse(((Device) list.getItemAtPosition(1)).proxied);

        // Position 1 is the account host. Tapping it starts ConnectionActivity with the device in
        // the intent, and raises LastConnected9 above the seeded 100.
        list.performItemClick(null, 1, 0);
        Intent connect = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ConnectionActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(9, new Device(connect).deviceId);
        assertTrue(prefs.getLong("LastConnected9", 0) > 100);
    }

    @Test
    public void probeAgainstStreamingHostMarksItProxied() throws Exception {
        // The adapter is built on its own, with a fresh Volley queue and subscription set, so the
        // probe is checked without MainActivity.
        StreamerAdapter adapter = new StreamerAdapter(prefs, Volley.newRequestQueue(RuntimeEnvironment.getApplication()),
                new CompositeSubscription(), RuntimeEnvironment.getApplication(), new SortedEntryList());
        // Both devices point at the same host. Only Id 7, the id the StreamingHost was built with,
        // comes back proxied, and it sorts first although it was added second.
        adapter.addOrUpdate(new Device(new JSONObject("{Id: 9, Name: 'Other', IP: '127.0.0.1', Port: " + hostPort + "}")));
        adapter.addOrUpdate(new Device(new JSONObject("{Id: 7, Name: 'This', IP: '127.0.0.1', Port: " + hostPort + "}")));
        await(() -> adapter.getItem(0).proxied);
        assertEquals("This", adapter.getItem(0).name);
        assertFalse(adapter.getItem(1).proxied);
    }

    @Test
    public void hostAddedAndEditedByHandSurvivesRestart() throws Exception {
        startMain();
        // Menu item 0 opens EditActivity for result. edit fills it in and feeds the result back,
        // adding a host named Den at 127.0.0.2.
        shadowOf(main.get()).clickMenuItem(0);
        edit(shadowOf(main.get()).getNextStartedActivityForResult().intent, "Den", "127.0.0.2");
        // Destroying and rebuilding MainActivity shows Den is reloaded from preferences. The three
        // rows are the host's broadcast, Account and Den.
        main.pause().stop().destroy();

        ListView restarted = startMain();
        await(() -> restarted.getCount() == 3);
        int position = position(restarted, "Den");
        assertEquals(0, ((Device) restarted.getItemAtPosition(position)).type);
        // A long click opens the editor for result, with the row's position in the position extra.
        // After the edit Den is gone (-1), so the result replaced that row rather than adding one.
        restarted.getOnItemLongClickListener().onItemLongClick(restarted, null, position, 0);
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(position, request.getIntExtra("position", -1));
        edit(request, "Study", "127.0.0.2");
        assertEquals(-1, position(restarted, "Den"));
        assertEquals(0, ((Device) restarted.getItemAtPosition(position(restarted, "Study"))).type);
        // The stored ManuallyAddedStreamers JSON carries the new name, so the edit is persisted.
        assertTrue(prefs.getString("ManuallyAddedStreamers", "").contains("Study"));
    }

    /**
     * Index of the name in the joined list, or -1 when it is absent.
     */
    private static int position(ListView list, String name) {
        return Arrays.asList(names(list).split(",")).indexOf(name);
    }

    /** Fills EditActivity opened with this request, saves, and hands its result to MainActivity. */
    private void edit(Intent request, String name, String ip) {
        // Built from the very request MainActivity started, so EditActivity sees any position
        // extra. receiveResult then hands its result to MainActivity as if the editor had
        // returned.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, request).setup().get();
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        ((EditText) edit.findViewById(R.id.ip)).setText(ip);
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
    }

    @Test
    public void eachMenuEntryOpensItsScreen() {
        startMain();
        // The menu is inflated into a RoboMenu, and each item is chosen through
        // onOptionsItemSelected rather than the action bar.
        Menu menu = new RoboMenu(main.get());
        main.get().onCreateOptionsMenu(menu);
        // Expected screens in menu order. The size check fails if an entry is added or removed.
        List<Class<? extends Activity>> screens = Arrays.asList(EditActivity.class, AchievementsActivity.class,
                ShopActivity.class, SettingsActivity.class, HelpActivity.class, VideoActivity.class);
        assertEquals(screens.size(), menu.size());
        for (int i = 0; i < menu.size(); i++) {
            main.get().onOptionsItemSelected(menu.getItem(i));
            Intent intent = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            // Each screen is also built from its exact intent, to show it starts without finishing
            // itself.
            Activity screen = Robolectric.buildActivity(screens.get(i), intent).setup().get();
            assertFalse(screen.isFinishing());
            if (i < 3) { // the host editor, achievements and shop offer up navigation in their bar
                assertTrue((((AppCompatActivity) screen).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            }
        }
    }

    @Test
    public void signedInIntroGoesToHostList() {
        // setUp already signed in, so the intro starts MainActivity right away and finishes.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void settingsShowGeneralPreferences() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(settings.findPreference("mouse_acceleration"));
        assertNotNull(settings.findPreference("test_mode"));
        // SettingsActivity gets its action bar through its AppCompat delegate.
        assertNotNull(settings.getDelegate().getSupportActionBar());
    }

    @Test
    public void helpContinuePagesThroughThenCloses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewPager pager = help.findViewById(R.id.pager);
        // Continue advances one page per click up to the last page. One more click on the last
        // page finishes the activity instead.
        int pages = pager.getAdapter().getCount();
        for (int i = 1; i < pages; i++) {
            help.findViewById(R.id.continue_button).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        assertFalse(help.isFinishing());
        help.findViewById(R.id.continue_button).performClick();
        assertTrue(help.isFinishing());
    }
}
