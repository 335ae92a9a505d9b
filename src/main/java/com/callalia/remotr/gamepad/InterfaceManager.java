/*
 * Builds, saves and restores the on-screen gamepad layout held in a FrameLayout. Buttons,
 * joysticks and dpads are saved as JSON objects whose centers are divided by the container's
 * longer and shorter measured sides, and applyLayout multiplies them back to rebuild the views,
 * all bound to the first ControllerReport. Layouts live in SharedPreferences under
 * "INTERFACE:<name>" and are listed in a semicolon-separated index under "INTERFACE", which is
 * pruned of entries that fail to parse. setVersion resizes the four controller reports to suit the
 * given version name, and LayoutListener applies a fetched layout only when no widgets are
 * showing.
 */
package com.callalia.remotr.gamepad;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.HitBuilders;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.activities.ConnectionActivity;
import com.callalia.remotr.controls.ControlOverlay;
import com.callalia.remotr.controls.DpadView;
import com.callalia.remotr.controls.JoystickView;
import com.callalia.remotr.controls.KeyButton;
import com.callalia.remotr.model.ControllerReport;
import com.callalia.remotr.stream.ConnectionThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager class for controlling the GUI areas of the current gamepad.  This class will take care of converting ControlOverlays into
 * their proper JSON format, and handle saving/loading to the SharedPreferences.
 */
public class InterfaceManager {

    // Members
    protected final ConnectionActivity activity;
    protected final FrameLayout container;
    protected final ConnectionThread connectionThread;

    /**
     * Loaded lazily by getPrefs. Read it through that accessor, because the field stays null until
     * the first call.
     */
    private SharedPreferences prefs = null;
    private String versionName;

    /**
     * The gamepad_controller_bundle entry of the current layout. applyLayout sets it, clearWidgets
     * resets it to null, and saveInterface writes it back as the last array element.
     */
    protected JSONObject gamepadBundle = null;
    /**
     * Set once in the constructor. When true, applyLayout and saveInterface ignore every widget
     * type and keep only the gamepad bundle.
     */
    protected boolean isTv = false;

    // The controller "pad" used on this device.
    protected ControllerReport[] pads = {
            new ControllerReport(0), new ControllerReport(1),
            new ControllerReport(2), new ControllerReport(3)
    };

    // Default layout
    JSONArray defaultLayout;

    // Request queue
    public RequestQueue requestQueue;

    /**
     * Construct the interface manager. This saves references to the activity, container and thread.
     * @param activity    The Android Activity.
     * @param container   The container for holding the layout.
     * @param connectionThread     The connection thread.
     */
    InterfaceManager(ConnectionActivity activity, FrameLayout container, ConnectionThread connectionThread) {
        this.activity = activity;
        this.container = container;
        this.connectionThread = connectionThread;
        // One Volley queue per manager, created with the activity as its context.
        this.requestQueue = Volley.newRequestQueue(this.activity);

        // Check if we're running on an Android TV.
        UiModeManager uiModeManager=(UiModeManager)activity.getSystemService(Context.UI_MODE_SERVICE);
        // Television UI mode sets isTv, which later limits layouts to the gamepad bundle.
        if (uiModeManager.getCurrentModeType()==	Configuration. UI_MODE_TYPE_TELEVISION) {
            // We're running on an Android TV
            isTv = true;
        }

        try {
            // Built-in layout of ten widgets plus an empty gamepad bundle entry, in the same
            // normalized form that saveInterface writes. If parsing fails, the exception is
            // printed and defaultLayout stays null.
            defaultLayout = new JSONArray("[{\"type\":\"ButtonWidget\",\"label\":\"START\",\"x\":0.952343761920929,\"y\":0.07750000059604645,\"size\":0.15173572301864624,\"key_code\":-10,\"key_modifier\":0,\"icon_name\":\"controls_button\"},{\"type\":\"DpadWidget\",\"x\":0.903124988079071,\"y\":0.8424999713897705,\"size\":0.30000001192092896,\"key_code\":2},{\"type\":\"JoystickWidget\",\"x\":0.12109375,\"y\":0.7975000143051147,\"size\":0.399394154548645,\"key_code\":0},{\"type\":\"JoystickWidget\",\"x\":0.6890624761581421,\"y\":0.8337500095367432,\"size\":0.3349742889404297,\"key_code\":1},{\"type\":\"DpadWidget\",\"x\":0.30000001192092896,\"y\":0.65625,\"size\":0.20379164814949036,\"key_code\":3},{\"type\":\"ButtonWidget\",\"label\":\"RT\",\"x\":0.936718761920929,\"y\":0.5849999785423279,\"size\":0.20000000298023224,\"key_code\":-7,\"key_modifier\":0,\"icon_name\":\"controls_button\"},{\"type\":\"ButtonWidget\",\"label\":\"LT\",\"x\":0.07109375298023224,\"y\":0.49125000834465027,\"size\":0.20000000298023224,\"key_code\":-6,\"key_modifier\":0,\"icon_name\":\"controls_button\"},{\"type\":\"ButtonWidget\",\"label\":\"LB\",\"x\":0.20000000298023224,\"y\":0.5162500143051147,\"size\":0.20000000298023224,\"key_code\":-4,\"key_modifier\":0,\"icon_name\":\"controls_button\"},{\"type\":\"ButtonWidget\",\"label\":\"RB\",\"x\":0.805468738079071,\"y\":0.6075000166893005,\"size\":0.20000000298023224,\"key_code\":-5,\"key_modifier\":0,\"icon_name\":\"controls_button\"},{\"type\":\"ButtonWidget\",\"label\":\"BACK\",\"x\":0.848437488079071,\"y\":0.08250000327825546,\"size\":0.1572568267583847,\"key_code\":-11,\"key_modifier\":0,\"icon_name\":\"controls_button\"},{\"type\":\"gamepad_controller_bundle\"}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes and returns the SharedPreferences for the application.
     * @return SharedPreferences object
     */
    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        return prefs;
    }

    /**
     * Checks whether the container holds more than two children.
     * @return Whether or not widgets are present.
     */
    public final boolean hasWidgets() {
        // A null container gives false. Otherwise this is true only when more than two children
        // are present, whatever their type.
        return container != null && container.getChildCount() > 2;
    }

    /**
     * Clears all widget Views from the container.
     */
    public final void clearWidgets() {
        // Clearing the bundle here means a later saveInterface writes no bundle unless applyLayout
        // sets a new one first.
        gamepadBundle = null;

        // Passes repeat while hasWidgets is true, and each pass removes the ControlOverlay
        // children it finds by index.
        while (hasWidgets()) {
            for (int idx = 0; idx < container.getChildCount(); idx++) {
                if (container.getChildAt(idx) instanceof ControlOverlay) {
                    container.removeViewAt(idx);
                }
            }
        }
    }

    /**
     * Stores the input interface data into SharedPreferences, and keeps an updated list of valid layouts.
     * @param name The name of the mapping file.
     * @param data The JSON data that accompanies the mapping.
     */
    private void storeInterface(String name, String data) {
        // Remove old
        String[] layouts = getPrefs().getString("INTERFACE", "").split(";");

        // Rebuilds the index, keeping only names whose stored entry parses as a JSON array. A
        // missing entry reads as "" and fails to parse, so it is dropped along with its key.
        // Example: index "a;b;" with b unreadable becomes "a;".
        String value = "";
        for (String layoutName : layouts) {
            try {
                new JSONArray(getPrefs().getString("INTERFACE:" + layoutName, ""));
                value += layoutName + ";";
            } catch (JSONException e) {
                getPrefs().edit().remove("INTERFACE:" + layoutName).commit();
            }
        }
        // The pruned index is committed now, before the new name is considered.
        getPrefs().edit().putString("INTERFACE", value).commit();

        // If we don't have this one added, add it!
        boolean add = true;
        // A name already in the index is not added again, so saving under an existing name
        // overwrites its data without duplicating it. Example: pruned "a;" with name "c" gives
        // "a;c;", while name "a" leaves "a;".
        for (String layoutName : value.split(";")) {
            if (layoutName.equals(name)) {
                add = false;
                break;
            }
        }

        if (add) {
            value += name + ";";
        }

        // Track this interface
        AnalyticsTracker.getTracker(activity.getApplicationContext()).send(new HitBuilders.EventBuilder()
                .setCategory("SaveInterface")
                .setAction(name)
                .setLabel(data).build());

        // Push the two changes we'd like
        android.content.SharedPreferences.Editor editor = getPrefs().edit();
        // The index and the data go through one editor and one synchronous commit, so both keys
        // change together.
        editor.putString("INTERFACE", value);
        editor.putString("INTERFACE:" + name, data);
        new StringBuilder("Save Interface (").append(name).append("): ").append(data);
        editor.commit();
    }

    /**
     * Saves the interface to the data layer.
     * @param name The name of the mapping file.
     */
    void saveInterface(String name) {
        JSONArray layout = new JSONArray();
        // The longer side divides x and the shorter side divides y, so saved coordinates do not
        // depend on whether the container is portrait or landscape. Example: a button with
        // leftMargin 100 and width 200 on a 1280 longer side stores x = (100 + 100) / 1280 =
        // 0.15625.
        int px = Math.max(container.getMeasuredWidth(), container.getMeasuredHeight());
        int py = Math.min(container.getMeasuredWidth(), container.getMeasuredHeight());

        for (int idx = 0; idx < container.getChildCount(); idx++) {
            // On a TV every widget is skipped, so only the bundle can be saved.
            if (!isTv && container.getChildAt(idx) instanceof KeyButton) {
                KeyButton btn = (KeyButton)container.getChildAt(idx);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)btn.getLayoutParams();
                // A JSONException drops only this widget, and the loop continues with the rest.
                JSONObject control = null;
                try {
                    control = new JSONObject();
                    control.put("type", "ButtonWidget");
                    control.put("label", btn.getLabel());
                    control.put("x", ((float)params.leftMargin + params.width / 2) / px);
                    control.put("y", ((float)params.topMargin + params.height / 2) / py);
                    control.put("size", btn.getSizeNormalized());
                    control.put("key_code", btn.getKey());
                    control.put("key_modifier", btn.getModifier());
                    layout.put(control);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!isTv && container.getChildAt(idx) instanceof JoystickView) {
                JoystickView joy = (JoystickView)container.getChildAt(idx);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)joy.getLayoutParams();
                JSONObject control = null;
                try {
                    control = new JSONObject();
                    control.put("type", "JoystickWidget");
                    control.put("x", ((float)params.leftMargin + params.width / 2) / px);
                    control.put("y", ((float)params.topMargin + params.height / 2) / py);
                    control.put("size", joy.getSizeNormalized());
                    control.put("key_code", joy.getJoystickType());
                    layout.put(control);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (!isTv && container.getChildAt(idx) instanceof DpadView) {
                DpadView dpad = (DpadView)container.getChildAt(idx);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)dpad.getLayoutParams();
                JSONObject control = null;
                try {
                    control = new JSONObject();
                    control.put("type", "DpadWidget");
                    control.put("x", ((float)params.leftMargin + params.width / 2) / px);
                    control.put("y", ((float)params.topMargin + params.height / 2) / py);
                    control.put("size", dpad.getSizeNormalized());
                    control.put("key_code", dpad.getDpadType());
                    layout.put(control);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Add the gamepad bundle
        if (gamepadBundle != null) {
            try {
                // The type key is put back on the bundle so that applyLayout recognises it when
                // the layout is loaded.
                gamepadBundle.put("type", "gamepad_controller_bundle");
                layout.put(gamepadBundle);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        storeInterface(name, layout.toString());
    }

    /**
     * Reads the stored layout and returns applyLayout's result. A missing entry defaults to "[]",
     * which clears the widgets and returns whether more than two children remain. Unreadable JSON
     * removes the entry and its name from the index with asynchronous apply rather than commit,
     * leaves the current widgets untouched and returns false.
     */
    public boolean loadInterface(String name) {
        boolean match = false;
        try {
            // Attempt to load the interface from SharedPreferences
            match = applyLayout(name, new JSONArray(getPrefs().getString("INTERFACE:" + name, "[]")));
        } catch (JSONException e) {
            // Drop the unreadable layout from the list
            getPrefs().edit().remove("INTERFACE:" + name).apply();
            String[] layouts = getPrefs().getString("INTERFACE", "").split(";");
            String value = "";
            for (String layoutName : layouts) {
                if (!layoutName.equals(name)) {
                    value += layoutName + ";";
                }
            }
            getPrefs().edit().putString("INTERFACE", value).apply();

            e.printStackTrace();
        }

        return match;
    }

    /**
     * Clears the existing widgets before rebuilding, so the old and new layouts never mix. Returns
     * hasWidgets() after adding, so a layout holding only the bundle (or any layout on a TV) gives
     * false unless other children fill the container.
     */
    public final boolean applyLayout(String name, JSONArray layout) {
        clearWidgets();
        // These are the same divisors as in saveInterface. The container must already be measured,
        // because measured sizes of 0 would place every center at 0.
        int px = Math.max(container.getMeasuredWidth(), container.getMeasuredHeight());
        int py = Math.min(container.getMeasuredWidth(), container.getMeasuredHeight());
        for (int idx = 0; idx < layout.length(); idx++) {
            try {
                // Each entry has its own try block, so a bad entry, such as a ButtonWidget missing
                // key_modifier, is skipped while the rest still load. Only label falls back to "".
                JSONObject control = layout.getJSONObject(idx);
                if (!isTv && control.get("type").equals("ButtonWidget")) {
                    KeyButton btn = new KeyButton(activity, container, connectionThread, pads[0],
                            control.has("label") ? control.getString("label") : "",
                            control.getInt("key_code"), control.getInt("key_modifier"));
                    // Stored fractions become pixel centers. Example: x 0.15625 with a 1280 longer
                    // side gives (int) 200.
                    btn.setCenter((int)(control.getDouble("x") * px), (int)(control.getDouble("y") * py));
                    btn.setSizeNormalized((float) control.getDouble("size"));
                    container.addView(btn);
                } else if (!isTv && control.get("type").equals("JoystickWidget")) {
                    JoystickView joy = new JoystickView(activity, container, connectionThread, pads[0],
                            control.getInt("key_code"));
                    joy.setCenter((int)(control.getDouble("x") * px), (int)(control.getDouble("y") * py));
                    joy.setSizeNormalized((float) control.getDouble("size"));

                    container.addView(joy);
                } else if (!isTv && control.get("type").equals("DpadWidget")) {
                    DpadView dpad = new DpadView(activity, container, connectionThread, pads[0],
                            control.getInt("key_code"));
                    dpad.setCenter((int)(control.getDouble("x") * px), (int)(control.getDouble("y") * py));
                    dpad.setSizeNormalized((float) control.getDouble("size"));

                    container.addView(dpad);
                } else if (control.get("type").equals("gamepad_controller_bundle")) {
                    // The bundle is kept as the raw JSON object and replaces any earlier one, so
                    // the last bundle entry wins. On a TV this is the only entry type used.
                    gamepadBundle = control;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Track interface usage
        AnalyticsTracker.getTracker(activity.getApplicationContext()).send(new HitBuilders.EventBuilder()
                .setCategory("LoadInterface")
                .setAction(name)
                .setLabel(layout.toString()).build());

        new StringBuilder("Load Interface (").append(name).append("): ").append(layout.toString());

        return hasWidgets();
    }

    /**
     * For each non-null pad, builds a fresh report only when the current report's length does not
     * match the version. Reports that already have the right length are left unchanged.
     */
    public final void setVersion(String versionName) {
        this.versionName = versionName;

        // The report layout depends on the third part of the version name
        for (ControllerReport controller : pads) {
            if (controller != null) {
                // The version comes from the third dot-separated part, with characters other than
                // digits and dots removed: "2.4.1131" and "2.4.1131-beta" both give 1131. A null
                // name, fewer than three parts, or a part with no digits such as "beta" leaves the
                // version at 0, which selects the 25-byte report.
                int version = 0;
                if (versionName != null) {
                    String[] parts = versionName.split("\\.");
                    if (parts.length >= 3) {
                        try {
                            version = Integer.parseInt(parts[2].replaceAll("[^\\d.]", ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // From 1131 upward the report is 26 bytes. It differs from the 25-byte form in its
                // tenth byte and in a trailing byte that holds the controller id.
                if (version >= 1131) {
                    if (controller.report.length != 26) {
                        byte[] data = {
                                'R', 'M', 'A', 'P',
                                (byte) 0x1e,
                                (byte) 0x01, (byte) 0x00,
                                (byte) 0x01, (byte) 0x00,
                                (byte) 13,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) controller.id
                        };

                        controller.report = data;
                    }
                } else {
                    if (controller.report.length != 25) {
                        byte[] data = {
                                'R', 'M', 'A', 'P',
                                (byte) 0x1e,
                                (byte) 0x01, (byte) 0x00,
                                (byte) 0x01, (byte) 0x00,
                                (byte) 12,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
                        };

                        controller.report = data;
                    }
                }
            }
        }
    }

    static final class LayoutListener implements Response.Listener<JSONArray> {

        final InterfaceManager manager;
        final String name;

        LayoutListener(InterfaceManager manager, String name) {
            this.manager = manager;
            this.name = name;
        }

        @Override
        public final void onResponse(JSONArray res) {
            // A fetched layout is applied only when nothing is showing and the response is
            // non-empty. It therefore never replaces a layout already loaded, and an empty array
            // never clears the widgets.
            if (!manager.hasWidgets() && res.length() > 0) {
                this.manager.applyLayout(this.name, res);
            }
        }

    }

    static final class LayoutErrorListener implements Response.ErrorListener {

        final InterfaceManager manager;

        LayoutErrorListener(InterfaceManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
        }

    }
}
