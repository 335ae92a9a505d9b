// Stand-in for Picasso under its obfuscated name: hands on to com.squareup.picasso.Picasso 2.5.2.
package com.b.b;

import android.content.Context;

import com.squareup.picasso.Picasso;

public class t {
    final Picasso picasso;

    t(Picasso picasso) {
        this.picasso = picasso;
    }

    /** with */
    public static t aK(Context context) {
        return new t(Picasso.with(context));
    }

    /** load */
    public y dU(String url) {
        return new y(picasso, url);
    }
}
