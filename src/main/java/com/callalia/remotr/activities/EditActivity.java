/*
 * Shows a form with a name field and an IP field, filled in from the launching intent, and hands
 * the edited values back to the caller as an activity result. Three save paths (Done on the IP
 * keyboard, the save button and the action bar save item) each require both fields to be
 * non-empty, send an analytics event, then call finishOk. Every exit, including the back key and
 * the home item, goes through the overridden finish. That method packs position, Type, Name and IP
 * into the result with whatever resultCode holds at that moment, so resultCode must be set before
 * finish runs.
 */
package com.callalia.remotr.activities;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.R;

import java.util.ArrayList;

public class EditActivity extends AppCompatActivity {
    private EditText nameField;
    private EditText ipField;
    /**
     * Stays -1 when the launching intent has no "position" extra; it is returned unchanged in the
     * result intent.
     */
    private int position = -1;
    /**
     * Read by finish when it builds the result; only finishOk changes it to RESULT_OK, so back and
     * home return RESULT_CANCELED while still carrying the current field texts.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * Copied from the intent's "Type" extra (default 0) and returned untouched; nothing on this
     * screen edits it.
     */
    private int type = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Checked only when an action bar exists; on a television UI mode the bar is hidden
            // entirely.
            UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                //on TV
                getSupportActionBar().hide();
            }
        }

        setContentView(R.layout.activity_edit);

        position = getIntent().getIntExtra("position", -1);
        String name = getIntent().getStringExtra("Name");
        String ip = getIntent().getStringExtra("IP");
        // When a non-empty "LocalIP" list is present, its first element replaces the "IP" extra;
        // an empty list keeps the "IP" value.
        if(getIntent().hasExtra("LocalIP")) {
            ArrayList<String> localIPs = getIntent().getStringArrayListExtra("LocalIP");
            if(localIPs.size() > 0)
                ip = localIPs.get(0);
        }
        type = getIntent().getIntExtra("Type", 0);

        nameField = findViewById(R.id.name);
        ipField = findViewById(R.id.ip);
        // Repeats the save button's validation for the keyboard Done action. Done returns true
        // even when validation fails, so the action is consumed and the screen stays open with the
        // errors shown; other actions return false.
        ipField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    boolean errors = false;
                    // Both fields are checked before deciding, so both errors can appear at once;
                    // any character counts, including spaces.
                    if (nameField.getText().length() <= 0) {
                        nameField.setError(getString(R.string.error_field_required));
                        errors = true;
                    }
                    if (ipField.getText().length() <= 0) {
                        ipField.setError(getString(R.string.error_field_required));
                        errors = true;
                    }
                    if (!errors){
                        AnalyticsTracker.getTracker(getApplicationContext())
                                .send(new HitBuilders.EventBuilder()
                                                .setCategory("EditActivity")
                                                .setAction("SaveImeAction")
                                                .build()
                                );
                        finishOk();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        Button save = findViewById(R.id.save_button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean errors = false;

                if (nameField.getText().length() <= 0) {
                    nameField.setError(getString(R.string.error_field_required));
                    errors = true;
                }
                if (ipField.getText().length() <= 0) {
                    ipField.setError(getString(R.string.error_field_required));
                    errors = true;
                }
                if (!errors){
                    AnalyticsTracker.getTracker(getApplicationContext())
                            .send(new HitBuilders.EventBuilder()
                                            .setCategory("EditActivity")
                                            .setAction("SaveButtonClicked")
                                            .build()
                            );
                    finishOk();
                }
            }
        });

        // Only non-empty values prefill the fields, so a missing extra leaves the field's layout
        // default in place.
        if (name != null && name.length() > 0) {
            nameField.setText(name);
        }
        if (ip != null && ip.length() > 0) {
            ipField.setText(ip);
        }

        // Each creation starts as canceled; only passing validation through finishOk switches it.
        resultCode = RESULT_CANCELED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_activity_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = true;
        switch(id)
        {
            case android.R.id.home:
                AnalyticsTracker.getTracker(this.getApplicationContext())
                        .send(new HitBuilders.EventBuilder()
                                        .setCategory("EditActivity")
                                        .setAction("ActionBar")
                                        .setLabel("Home")
                                        .build()
                        );
                // Home cancels, but finish still copies the current, possibly edited, field texts
                // into the result.
                resultCode = RESULT_CANCELED;
                finish();
                break;

            case R.id.action_save:
                boolean errors = false;

                if (nameField.getText().length() <= 0) {
                    nameField.setError(getString(R.string.error_field_required));
                    errors = true;
                }
                if (ipField.getText().length() <= 0) {
                    ipField.setError(getString(R.string.error_field_required));
                    errors = true;
                }
                if (!errors){
                    AnalyticsTracker.getTracker(this.getApplicationContext())
                            .send(new HitBuilders.EventBuilder()
                                            .setCategory("EditActivity")
                                            .setAction("ActionBar")
                                            .setLabel("Save")
                                            .build()
                            );
                    finishOk();
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Sets the code first because finish reads resultCode at the moment it builds the result
     * intent.
     */
    private void finishOk() {
        resultCode = RESULT_OK;
        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();

        intent.putExtra("position", position);
        intent.putExtra("Type", type);
        // Looks the views up again by id; they are the same views held in nameField and ipField.
        intent.putExtra("Name", ((EditText) findViewById(R.id.name)).getText().toString());
        intent.putExtra("IP", ((EditText) findViewById(R.id.ip)).getText().toString());

        setResult(resultCode, intent);

        super.finish();
    }
}
