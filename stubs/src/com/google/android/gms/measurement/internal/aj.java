// Stand-in for the Firebase measurement service under its obfuscated name: gives the analytics logger.
package com.google.android.gms.measurement.internal;

import android.content.Context;

public class aj {
    private static final aj instance = new aj();
    public final com.google.firebase.a.a_2 ass = new com.google.firebase.a.a_2();

    public static aj ap(Context context) {
        return instance;
    }
}
