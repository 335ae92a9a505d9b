package com.callalia.remotr.gamepad;

import com.a.b.n;

public final class InterfaceManager$2 implements n.a_2 {

    final InterfaceManager manager;

    public InterfaceManager$2(InterfaceManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Empty body: this callback has no effect, and manager is never used.
     */
    @Override
    public final void V() {
    }

}
