/*
 * Deprecated holder of ad-request string constants; its private constructor blocks instances.
 */
package com.google.ads;

import com.google.android.gms.ads.d_2;

@Deprecated
public final class AdRequest
{
    /**
     * Taken from d_2.qo rather than a literal.
     */
    public static final String TEST_EMULATOR = d_2.qo;
    public static final String LOGTAG = "Ads";
    public static final String VERSION = "0.0.0";
    
    private AdRequest() {
    }
}
