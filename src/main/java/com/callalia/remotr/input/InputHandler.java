/*
 * Base for input handlers: holds the context and connection that subclasses send through, and
 * supplies event callbacks that each return false, meaning not consumed, so subclasses override
 * only those they handle.
 */
package com.callalia.remotr.input;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.callalia.remotr.stream.ConnectionThread;

public abstract class InputHandler {
    protected final Context context;
    protected final ConnectionThread connection;

    protected InputHandler(Context context, ConnectionThread connection) {
        this.context = context;
        this.connection = connection;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
