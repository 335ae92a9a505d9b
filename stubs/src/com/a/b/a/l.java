// Stand-in for the HTTP request library's factory: a new request queue.
package com.a.b.a;

import android.content.Context;

import com.a.b.m;

public class l {
    public static m e(Context context) {
        return new m();
    }
}
