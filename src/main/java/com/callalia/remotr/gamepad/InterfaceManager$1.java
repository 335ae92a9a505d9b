package com.callalia.remotr.gamepad;

import com.android.volley.Response;

import org.json.JSONArray;

public final class InterfaceManager$1 implements Response.Listener<JSONArray> {

    final InterfaceManager manager;
    final String name;

    public InterfaceManager$1(InterfaceManager manager, String name) {
        super();
        this.manager = manager;
        this.name = name;
    }

    @Override
    public final void onResponse(JSONArray res) {
        // Applied only when non-empty and no widgets are shown yet, so it never replaces a loaded
        // layout.
        if (!manager.hasWidgets() && res.length() > 0) {
            this.manager.applyLayout(this.name, res);
        }
    }

}
