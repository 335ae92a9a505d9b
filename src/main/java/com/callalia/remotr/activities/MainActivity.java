/*
 * Shows hosts from the account service, saved entries and LAN broadcasts in one adapter-backed
 * list. A tap records the time and opens a session, and a long press opens the editor with the
 * row's position. The broadcast listener and network work run from onStart/onResume to onStop. The
 * options menu opens the other screens by index.
 */
package com.callalia.remotr.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.adapters.SortedEntryList;
import com.callalia.remotr.adapters.StreamerAdapter;
import com.callalia.remotr.model.Device;
import com.callalia.remotr.stream.BroadcastListener;

import rx.subscriptions.CompositeSubscription;

/**
 * The host list: account hosts, saved manual hosts and LAN broadcasts in one sorted list, and the
 * hub that opens every other screen.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Indexed by menu item id, and those ids are the positions in the main_menu array, so the
     * array's order must match this one and it may have at most six entries.
     */
    private static final Class<?>[] SCREENS = {EditActivity.class, AchievementsActivity.class, ShopActivity.class,
            SettingsActivity.class, HelpActivity.class, VideoActivity.class};
    private SharedPreferences prefs;
    private RequestQueue requestQueue;
    private StreamerAdapter adapter;
    private BroadcastListener broadcastListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        requestQueue = Volley.newRequestQueue(this);
        adapter = new StreamerAdapter(prefs, requestQueue, new CompositeSubscription(), this, new SortedEntryList());
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        setContentView(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Device device = adapter.getItem(position);
            // The time of the last connection is kept per deviceId before the session opens.
            prefs.edit().putLong("LastConnected" + device.deviceId, System.currentTimeMillis()).apply();
            Intent intent = new Intent(this, ConnectionActivity.class);
            device.saveToIntent(intent);
            startActivity(intent);
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The position travels to the editor and comes back in the result, so the edit lands
            // on the same row.
            Intent intent = new Intent(this, EditActivity.class).putExtra("position", position);
            adapter.getItem(position).saveToIntent(intent);
            startActivityForResult(intent, 0);
            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new thread on every start, since an interrupted thread cannot be restarted. Its
        // Handler is made on the main thread, so addOrUpdate runs on the UI thread.
        broadcastListener = new BroadcastListener(new Handler(msg -> adapter.addOrUpdate((Device) msg.obj)));
        broadcastListener.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume, so a sign-in or sign-out made on another screen shows up. The
        // token is "" when signed out.
        adapter.fetchStreamers(UserSession.getInstance(getApplicationContext()).getAuthToken());
    }

    @Override
    protected void onStop() {
        broadcastListener.interrupt();
        broadcastListener.onStop();
        // Drops the adapter's subscriptions, and cancels the queued requests tagged
        // "MainActivity".
        adapter.subscriptions.clear();
        requestQueue.cancelAll("MainActivity");
        super.onStop();
    }

    /**
     * An edit comes back with the row's position; a new host (position -1) merges into an equal
     * row if there is one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Device device = new Device(data);
            int position = data.getIntExtra("position", -1);
            // An edited row keeps its position, e.g. 3. A new host arrives with -1 and takes
            // getPosition(device) instead.
            adapter.mergeAt(device, position < 0 ? adapter.getPosition(device) : position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String[] titles = getResources().getStringArray(R.array.main_menu);
        for (int i = 0; i < titles.length; i++) {
            // Each item's id and order equal its index, and onOptionsItemSelected uses that id to
            // index SCREENS.
            menu.add(0, i, i, titles[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent(this, SCREENS[item.getItemId()]);
        if (SCREENS[item.getItemId()] == VideoActivity.class) {
            // The intro video is passed as an android.resource URI to the app's raw resource.
            intent.putExtra("VIDEO_URI", "android.resource://" + getPackageName() + "/" + R.raw.intro);
        }
        startActivityForResult(intent, 0);
        return true;
    }
}
