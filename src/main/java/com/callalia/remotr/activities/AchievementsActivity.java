/*
 * Shows the signed-in user's achievements in a list whose header carries coin and progress totals.
 * onCreate builds the header and an empty adapter once. Each onResume, when a session token
 * exists, queues two tagged Volley requests: one refills the list and one fills the header. onStop
 * cancels both by that tag, so no response lands after the screen stops. Without a token nothing
 * is requested and the views keep what they showed.
 */
package com.callalia.remotr.activities;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.callalia.remotr.R;
import com.callalia.remotr.UserSession;
import com.callalia.remotr.adapters.AchievementAdapter;
import com.callalia.remotr.api.AchievementsForUserRequest;
import com.callalia.remotr.api.ProgressRequest;
import com.callalia.remotr.model.Achievement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementsActivity extends AppCompatActivity {
    /**
     * Shared tag for both requests, used by onStop to cancel them together.
     */
    private static String TAG = "AchievementsActivity";
    private RequestQueue requestQueue;

    private ListView listView;
    private AchievementAdapter adapter;

    private TextView coinsView;
    private TextView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // On a television UI mode the action bar is hidden entirely, even though up navigation
            // was just enabled on it.
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                getSupportActionBar().hide();
            }
        }

        setContentView(R.layout.activity_achievements);

        requestQueue = Volley.newRequestQueue(this);

        listView = findViewById(R.id.achievements_list);

        // Inflated with the list as parent but not attached, so addHeaderView can place it above
        // the rows; its two text views are kept for the progress callback.
        View header = getLayoutInflater().inflate(R.layout.achievement_list_header, listView, false);
        progressView = header.findViewById(R.id.achievements_progress);
        coinsView = header.findViewById(R.id.total_coins);
        listView.addHeaderView(header);

        adapter = new AchievementAdapter(this, new ArrayList<Achievement>());
        listView.setAdapter(adapter);
    }
    protected void onResume() {
        super.onResume();

        if (!UserSession.getInstance(getApplicationContext()).getAuthToken().isEmpty()) {
            Request<?> achievementsListRequest = new AchievementsForUserRequest(UserSession.getInstance(getApplicationContext()).getAuthToken(), new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Each response replaces the list rather than appending, so repeated resumes
                    // do not duplicate rows; an entry that fails to parse is skipped and the rest
                    // still load.
                    adapter.clear();
                    for (int i = 0; i < response.length(); i++) {
                        try {
                            Achievement achievement = new Achievement(response.getJSONObject(i));
                            adapter.add(achievement);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            achievementsListRequest.setTag(TAG);

            Request<?> progressRequest = new ProgressRequest(UserSession.getInstance(getApplicationContext()).getAuthToken(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        coinsView.setText("" + response.getInt("Coins"));
                        // Shows unlocked over total, for example 3 unlocked of 10 gives "3/10". A
                        // missing key stops the updates at that point, so the coins text may
                        // already have changed.
                        progressView.setText(response.getInt("UnlockedAchievements") + "/" + response.getInt("TotalAchievements"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            progressRequest.setTag(TAG);

            requestQueue.add(achievementsListRequest);
            requestQueue.add(progressRequest);
        }
    }

    public void onStop() {
        if(requestQueue != null) {
            // Cancelling by tag drops both pending requests, so their listeners do not touch the
            // views after the screen stops.
            requestQueue.cancelAll(TAG);
        }
        super.onStop();
    }
}
