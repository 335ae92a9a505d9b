package com.callalia.remotr.gamepad;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class InterfaceManager$2 implements Response.ErrorListener {

    final InterfaceManager manager;

    public InterfaceManager$2(InterfaceManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Empty body: this callback has no effect, and manager is never used.
     */
    @Override
    public final void onErrorResponse(VolleyError error) {
    }

}
