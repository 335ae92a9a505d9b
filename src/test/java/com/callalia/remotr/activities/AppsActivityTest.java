/*
 * Opens AppsActivity over a fixed apps JSON placed in the AppsRepository singleton and checks what
 * each pager tab lists. shown selects a tab, idles the main looper and reads that fragment's
 * filteredApps, so every assertion sees the list after filtering and sorting. The JSON is reset
 * after each test because the repository outlives the activity. offlinePicasso is also used by
 * ConnectionActivityTest.
 */
package com.callalia.remotr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import com.callalia.remotr.AppsRepository;
import com.callalia.remotr.R;
import com.callalia.remotr.adapters.AppSelectAdapter;
import com.callalia.remotr.adapters.MainPagerAdapter;
import com.callalia.remotr.model.Game;
import com.mopub.mobileads.MoPubView;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {
    /**
     * Name of the promo entry that is added to every tab's list unless the user is ad-free.
     */
    private static final String PROMO = "Try Padforge!";
    private AppsActivity activity;
    private ViewPager pager;

    /** Cover images (the promo's) load from nowhere: tests stay off the network. */
    static void offlinePicasso() {
        try {
            // Picasso lets the singleton be set only once per process, so a later call throws
            // IllegalStateException. That exception is ignored because the offline instance from
            // the first call stays in use.
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(new Downloader() {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    throw new IOException("offline");
                }

                @Override
                public void shutdown() {
                }
            }).build());
        } catch (IllegalStateException alreadySet) {
        }
    }

    @Before
    public void openPicker() {
        offlinePicasso();
        // Arcade and Chess share the Games group with last_started 5 and 9. Calculator is in Apps,
        // Browser has an empty group, and Movies is in Media.
        AppsRepository.getInstance().appsJson = "[{\"id\":1,\"name\":\"Arcade\",\"group\":\"Games\",\"last_started\":5},"
                + "{\"id\":2,\"name\":\"Chess\",\"group\":\"Games\",\"last_started\":9},{\"id\":3,\"name\":\"Calculator\",\"group\":\"Apps\"},"
                + "{\"id\":4,\"name\":\"Browser\",\"group\":\"\"},{\"id\":5,\"name\":\"Movies\",\"group\":\"Media\"}]";
        activity = Robolectric.setupActivity(AppsActivity.class);
        pager = activity.findViewById(R.id.container);
    }

    @After
    public void clearApps() {
        AppsRepository.getInstance().appsJson = "";
    }

    private List<String> shown(int page) {
        pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        // Reads the fragment's adapter data rather than the views, so items that are not laid out
        // still count.
        for (Game game : ((AppsFragment) ((MainPagerAdapter) pager.getAdapter()).getItem(page)).adapter.filteredApps) {
            names.add(game.name);
        }
        return names;
    }

    @Test
    public void eachTabShowsOnlyItsGroupAndThePromo() {
        // Sorted most recent first, then by name; apps without a group belong to "Apps".
        assertEquals(Arrays.asList("Chess", "Arcade", PROMO), shown(0));
        // Browser lands in the Apps tab. Neither app there has last_started, so the two fall back
        // to name order.
        assertEquals(Arrays.asList("Browser", "Calculator", PROMO), shown(1));
        assertEquals(Arrays.asList("Movies", PROMO), shown(2));
    }

    @Test
    public void searchFiltersAndEachSortOrders() throws Exception {
        // On the Games tab only Arcade contains "ar".
        activity.onQueryTextChange("ar");
        // Filtering finishes asynchronously, so the test polls until the list shrinks.
        ConnectionActivityTest.waitFor(() -> shown(0).size() == 1);
        assertEquals(Arrays.asList("Arcade"), shown(0));
        activity.onQueryTextChange("");
        ConnectionActivityTest.waitFor(() -> shown(0).size() == 3);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort_az));
        assertEquals(Arrays.asList("Arcade", "Chess", PROMO), shown(0));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort_za));
        // In name order the promo entry is sorted like a game: it comes after Chess ascending and
        // first descending. In recency order it stays last.
        assertEquals(Arrays.asList(PROMO, "Chess", "Arcade"), shown(0));
        // The stored preference is the sort mode minus one.
        assertEquals(AppSelectAdapter.SortMode.MODE_NAME_DESC - 1,
                PreferenceManager.getDefaultSharedPreferences(activity).getInt("app_list_sort_type", -1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.sort_most_recent));
        assertEquals(Arrays.asList("Chess", "Arcade", PROMO), shown(0));
    }

    @Test
    public void adAndPromoOnlyWithoutAdFree() {
        // Without ad-free time the banner view holds one child.
        assertEquals(1, ((MoPubView) activity.findViewById(R.id.appsListAd)).getChildCount());
        // Sixty pro seconds counted from now make the user ad-free for the activity built next.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("ProSecondsLeft", 60).putLong("ProSince", System.currentTimeMillis()).commit();
        activity = Robolectric.setupActivity(AppsActivity.class);
        pager = activity.findViewById(R.id.container);
        assertEquals(0, ((MoPubView) activity.findViewById(R.id.appsListAd)).getChildCount());
        // Ad-free also drops the promo entry from the list.
        assertEquals(Arrays.asList("Chess", "Arcade"), shown(0));
    }
}
