/*
 * Shows a grid of games and apps for one tab, taken from the JSON list held by AppsRepository, and
 * launches the one the user taps. The tab's group comes from the fragment arguments in onCreate.
 * The grid is filled from the repository's current JSON in onCreateView, and again on each
 * onAppsUpdated callback while the fragment is resumed. populateApps filters entries by group, may
 * insert a promotional entry, and hands the list to the shared adapter. A tap either opens the
 * entry's web page or saves it as last launched and passes a launch URI to the host activity.
 */
package com.callalia.remotr.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.AppsRepository;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.adapters.AppSelectAdapter;
import com.callalia.remotr.model.Game;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class AppsFragment extends Fragment implements AdapterView.OnItemClickListener, AppsRepository.OnAppsUpdatedListener {

  /**
   * Host activity captured in onAttach and cleared in onDetach; onItemClick ignores taps while it
   * is null.
   */
  private OnLaunchUriListener listener;

  /**
   * Starts empty so that populateApps skips parsing until real JSON has been read from the
   * repository.
   */
  private String cachedAppsJson = "";

  /**
   * Entries whose group equals this value are shown; the "Apps" tab also takes entries with an
   * empty group.
   */
  private String group = "";

  private SharedPreferences prefs = null;

  AppSelectAdapter adapter;

  /**
   * Created lazily and cached; needs an attached fragment, because getContext() supplies the
   * preferences.
   */
  private SharedPreferences getPrefs() {
    if (prefs == null) {
      prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
      return prefs;
    } else {
      return prefs;
    }
  }

  /**
   * The group is stored under "GROUP" and read back in onCreate, so the fragment should be built
   * here rather than with the bare constructor.
   */
  public static Fragment newInstance(String group) {
    Fragment nextFragment = new AppsFragment();
    Bundle args = new Bundle();
    args.putString("GROUP", group);
    nextFragment.setArguments(args);
    return nextFragment;
  }

  public AppsFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      group =
          getArguments().getString("GROUP");
    }
    getPrefs();
    adapter = new AppSelectAdapter(getContext());
    // The adapter must be created first, since setSortType does nothing while the adapter is null;
    // the saved preference is an index into getModes(), defaulting to MODE_RANK - 1.
    setSortType(AppSelectAdapter.SortMode.getModes()[ getPrefs().getInt("app_list_sort_type", AppSelectAdapter.SortMode.MODE_RANK - 1)]);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.apps_list_fragment, container, false);

    // Takes the repository's current snapshot so the grid has data at once, before any update
    // callback arrives.
    cachedAppsJson = AppsRepository.getInstance().appsJson;

    try {
      if (cachedAppsJson.length() > 0) {
        populateApps(cachedAppsJson);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // populate the grid view
    GridView gridView = rootView.findViewById(R.id.gridview);
    gridView.setAdapter(adapter);
    // handle item clicks in this fragment
    gridView.setOnItemClickListener(this);

    return rootView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // set up the event listener
    if (context instanceof OnLaunchUriListener) {
      listener = (OnLaunchUriListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    AppsRepository repository = AppsRepository.getInstance();
    // Updates are received only while resumed; the contains check keeps repeated resumes from
    // adding this fragment twice.
    if (!repository.listeners.contains(this)) {
      repository.listeners.add(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    AppsRepository repository = AppsRepository.getInstance();
    // After this, updates no longer reach the fragment until it resumes again.
    if (repository.listeners.contains(this)) {
      repository.listeners.remove(this);
    }
  }

  private void populateApps(String json) {
    try {
      // Tests the field, not the parameter, so callers must store the JSON in cachedAppsJson
      // before calling.
      if (cachedAppsJson != null && cachedAppsJson.length() > 0) {

        // Construct the data source
        List<Game> gameList = new ArrayList<Game>();
        JSONArray result = new JSONArray(json);
        Game g = null;
        for (int i = 0; i < result.length(); i++) {
          // Each array element becomes a Game and is kept only if its group matches this tab.
          g = new Game(result.getJSONObject(i));
          // games without a group belong to the "Apps" tab
          if (group.equals(g.group)) {
            gameList.add(g);
          } else if ("Apps".equals(group) && g.group.isEmpty()) {
            gameList.add(g);
          }
        }

        // promotional entry inserted at a random position
        UserSession session = UserSession.getInstance(getContext().getApplicationContext());
        // Added only for sessions that are not ad-free; it carries a webPageUrl, so tapping it
        // opens that page instead of launching.
        if (!session.isAdFree()) {
          Game promoGame = new Game();
          promoGame.name = "Try Padforge!";
          promoGame.id = 10002;
          promoGame.group = group;
          promoGame.coverUrl = "http://images.kestrel.example/images/promo_02.jpg";
          promoGame.webPageUrl = "http://padforge.example";

          // Casting truncates toward zero: with 5 entries, Math.random() * 4 gives an index from 0
          // to 3, and an empty or one-entry list gives 0.
          int rand = (int) (Math.random() * ((double) gameList.size() - 1));
          gameList.add(rand, promoGame);
        }

        // set the games into the app adapter
        adapter.allApps = gameList;
        // Both adapter lists point at the same new list before it is sorted.
        adapter.filteredApps = adapter.allApps;
        adapter.sort();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // A detached fragment has no listener, so the tap is dropped.
    if (listener != null) {
      Game game = (Game) adapter.getItem(position);
      // if game has a web page, open the web page
      if (game.webPageUrl != null && !game.webPageUrl.isEmpty()) {
        // Entries with a web page are opened through ACTION_VIEW and logged to analytics; they are
        // never recorded as last launched.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.webPageUrl));
        startActivity(intent);

        // log to analytics
        AnalyticsTracker.getInstance(getContext().getApplicationContext()).send(new HitBuilders.EventBuilder()
        .setCategory("AppsActivity")
        .setAction("WebPageOpened")
        .setLabel(game.webPageUrl)
        .build());

        // log the opened web page
        Bundle facebookParams = new Bundle();
        facebookParams.putString("URL", game.webPageUrl);
        FirebaseAnalytics.getInstance(getContext()).logEvent("web_page_opened", facebookParams);

      } else {
        // set last launched preferences
        getPrefs().edit()
        .putString("LAST_LAUNCHED_GAME_TITLE", game.name)
        .putString("LAST_LAUNCHED_GAME_COVER_URL", game.coverUrl)
        .putString("LAST_LAUNCHED_GAME_ID", String.valueOf(game.id))
        .apply();
        listener.onLaunchUri(new Uri.Builder()
            .scheme("remotr").authority("launch")
            .appendQueryParameter("NAME_PARAM", game.name)
            .appendQueryParameter("ID_PARAM", String.valueOf(game.id))
            .build());
      }
    }
  }

  /**
   * Stores the mode on the adapter and re-sorts at once; calls made before onCreate are ignored.
   */
  public void setSortType(int sortType) {
    if (adapter != null) {
      adapter.sortMode = sortType;
      adapter.sort();
    }
  }

  @Override
  public void onAppsUpdated(String json) {
    // The field is set first because populateApps only parses when cachedAppsJson is non-empty.
    cachedAppsJson = json;
    populateApps(cachedAppsJson);
  }
}
