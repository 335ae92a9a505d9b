package com.callalia.remotr.gamepad;

import com.a.b.n;

import org.json.JSONArray;

public final class InterfaceManager$1 implements n.b_2 {

    final InterfaceManager manager;
    final String name;

    public InterfaceManager$1(InterfaceManager manager, String name) {
        super();
        this.manager = manager;
        this.name = name;
    }

    @Override
    public final void onResponse(Object arg1) {
        // arg1 must be a JSONArray; anything else throws ClassCastException.
        JSONArray res = (JSONArray) arg1;
        // Applied only when non-empty and no widgets are shown yet, so it never replaces a loaded
        // layout.
        if (!manager.hasWidgets() && res.length() > 0) {
            this.manager.applyLayout(this.name, res);
        }
    }

}
