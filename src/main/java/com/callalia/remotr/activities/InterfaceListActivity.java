/*
 * Lists saved interface names from the default shared preferences and returns one name to the
 * caller under "INTERFACE". The "REQUEST_CODE" extra selects save or load mode, defaulting to
 * load; save mode also shows a text field, a save button and a glow image, and returns the typed
 * name. Names live in the "INTERFACE" preference as a ";"-joined string, and each name's data sits
 * under "INTERFACE:" plus that name. Deleting from the context menu removes both entries and the
 * list row. The result is set to canceled up front, so leaving without a choice returns
 * RESULT_CANCELED.
 */
package com.callalia.remotr.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callalia.remotr.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InterfaceListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener
{
    private ArrayAdapter<String> interfaceAdapter;
    private List<String> interfaces;
    private EditText saveText;

    private SharedPreferences prefs;
    /**
     * Fetches the default preferences once and caches them in prefs for later calls.
     */
    private SharedPreferences getSharedPrefs() {
        if(prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interface_list);

        setResult(RESULT_CANCELED);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        int requestCode = intent.getIntExtra("REQUEST_CODE", ConnectionActivity.REQUEST_LOAD_INTERFACE);

        if(requestCode == ConnectionActivity.REQUEST_SAVE_INTERFACE) {
            setTitle(R.string.save_interface);
        } else {
            setTitle(R.string.load_interface);
        }

        // Names are stored as one string joined by ";". A missing or empty preference gives a
        // single empty entry, which names no interface and is dropped. split drops trailing empty
        // strings.
        String[] interfaceNames = getSharedPrefs().getString("INTERFACE", "").split(";");
        interfaces = new LinkedList<>(Arrays.asList(interfaceNames));
        interfaces.remove("");
        // The adapter wraps the interfaces list directly, so removing from that list and calling
        // notifyDataSetChanged updates the rows.
        interfaceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, interfaces);

        ListView interfacesList = findViewById(R.id.interfacesList);
        if(interfacesList != null) {
            interfacesList.setAdapter(interfaceAdapter);

            interfacesList.setOnItemClickListener(this);
            registerForContextMenu(interfacesList);
        }

        ImageView glow = findViewById(R.id.glow);
        if(glow != null) {
            glow.setVisibility( (requestCode == ConnectionActivity.REQUEST_SAVE_INTERFACE)? View.VISIBLE : View.GONE);
        }

        saveText = findViewById(R.id.saveText);
        if(saveText != null) {
            saveText.setVisibility( (requestCode == ConnectionActivity.REQUEST_SAVE_INTERFACE)? View.VISIBLE : View.GONE);
            saveText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            saveText.setOnEditorActionListener(this);
        }

        Button saveButton = findViewById(R.id.saveButton);
        if(saveButton != null) {
            saveButton.setVisibility( (requestCode == ConnectionActivity.REQUEST_SAVE_INTERFACE)? View.VISIBLE : View.GONE);
            saveButton.setOnClickListener(this);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent();
        // Item clicks are wired in both modes, so tapping a row in save mode also returns that
        // existing name.
        intent.putExtra("INTERFACE", (String) parent.getItemAtPosition(position));

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        switch (v.getId())
        {
            case R.id.interfacesList:
                menu.add(R.string.delete);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String keyInterface;
        // A position outside the current list makes the handler return true without touching
        // preferences.
        if(interfaces != null && info.position < interfaces.size() && interfaceAdapter != null) {
            keyInterface = interfaces.get(info.position);
        } else {
            return true;
        }

        // Removes the stored data for this interface before rewriting the name list.
        String name = "INTERFACE:" + keyInterface;
        getSharedPrefs().edit().remove(name).apply();
        String[] interfaceNames = getSharedPrefs().getString("INTERFACE", "").split(";");
        String newList = "";
        // Rebuilds the list from preferences, dropping every entry equal to the deleted name and
        // appending ";" after each kept one, e.g. "a;b;c" without "b" becomes "a;c;". The trailing
        // ";" is harmless because split drops trailing empty strings.
        for (String ifaceName: interfaceNames) {
            if(!ifaceName.equals(keyInterface)) {
                newList += ifaceName + ";";
            }
        }
        getSharedPrefs().edit().putString("INTERFACE", newList).apply();

        // Removes by position from the in-memory list, which was loaded from the same preference
        // string.
        interfaces.remove(info.position);
        interfaceAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    public void onClick(View view)
    {
        // With an empty text field the button does nothing and the screen stays open.
        if(saveText.getText().length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("INTERFACE", saveText.getText().toString());

            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        boolean handled = false;
        // Other actions, or Done with empty text, return false and leave the key to default
        // handling.
        if (EditorInfo.IME_ACTION_DONE == actionId && saveText.getText().length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("INTERFACE", saveText.getText().toString());

            setResult(RESULT_OK, intent);
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // Finishes with the RESULT_CANCELED set in onCreate; other items return false without
            // calling super.
            finish();
            return true;
        } else {
            return false;
        }
    }
}
