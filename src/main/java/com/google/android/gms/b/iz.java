/*
 * Mutable holder whose public fields callers fill in. The constructor only sets an empty JSON
 * object and an empty list, so the other fields stay null until they are assigned.
 */
package com.google.android.gms.b;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.internal.request.AdRequestInfoParcel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@iy
public final class iz {
    public AdRequestInfoParcel Zi;
    @Nullable
    public String Zh;
    @Nullable
    public String kt;
    @Nullable
    public List<String> kI;
    public jh Zj;
    public JSONObject Zk;
    @Nullable
    public Location dJ;
    @Nullable
    public Bundle Zf;
    @Nullable
    public Bundle kz;
    @Nullable
    public jl.a_2 Zg;

    public iz() {
        this.Zk = new JSONObject();
        this.kI = new ArrayList();
    }
}
