// Stand-in for Picasso's RequestCreator under its obfuscated name: its fields, then hands on to RequestCreator.
package com.b.b;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class y {
    /** deferred: fit the image to the view's size */
    public boolean beP;
    /** setPlaceholder: false after noPlaceholder() */
    public boolean beQ = true;
    /** placeholderResId */
    public int beR;
    /** placeholderDrawable */
    public Drawable beS;
    private final Picasso picasso;
    private final String url;

    y(Picasso picasso, String url) {
        this.picasso = picasso;
        this.url = url;
    }

    /** into */
    public void a(ImageView target, Callback callback) {
        RequestCreator request = picasso.load(url);
        if (beR != 0) {
            request.placeholder(beR);
        }
        if (beP) {
            request.fit();
        }
        request.into(target, callback);
    }
}
