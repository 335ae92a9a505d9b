/*
 * Holds the collaborators passed to the constructor, nine of them, each exposed as a public final
 * field. Zl is the one exception: it is fixed to null and never assigned by the constructor, so
 * code that reads it must handle null.
 */
package com.google.android.gms.b;

@iy
public final class ja {
    public final com.google.android.gms.ads.internal.cache.e Zm;
    public final kb Zn;
    public final cz Zo;
    public final jj Zp;
    public final fz Zq;
    public final jk Zr;
    public final jl Zs;
    public final hq Zt;
    public final jf Zl = null;
    public final ke Zu;

    public ja(com.google.android.gms.ads.internal.cache.e cacheQuoteSource, kb prefetchHelper, cz touchCapture, jj inputCapture, fz instreamAdFetcher, jk nativeAdPropertyParser, jl nativeAdViewCreator, hq matchingAppInfoTracker, ke test) {
        this.Zm = cacheQuoteSource;
        this.Zn = prefetchHelper;
        this.Zo = touchCapture;
        this.Zp = inputCapture;
        this.Zq = instreamAdFetcher;
        this.Zr = nativeAdPropertyParser;
        this.Zs = nativeAdViewCreator;
        this.Zt = matchingAppInfoTracker;
        this.Zu = test;
    }
}
