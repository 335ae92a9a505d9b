/*
 * Builds a native ad object from a JSON response. It first starts the image, icon and attribution
 * loads through the ir delegate, plus a video load when the response has a non-empty vast_xml. It
 * then blocks on each future in turn and packs the results, together with the text fields, into a
 * formats.d object. The video is awaited with a timeout, so a slow or failed video gives null
 * video fields instead of an error.
 */
package com.google.android.gms.b;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

@iy
public final class it implements ir.a_2 {
    /**
     * Passed as the fourth argument of the images request and as the last argument of the icon
     * request.
     */
    private final boolean YX;
    /**
     * Passed only to the images request, as its last argument.
     */
    private final boolean YY;
    // Waits for the video result up to the configured timeout; null when it is not available.
    private static lw b(ll<lw> video) {
        try {
            da timeout = de.QN;
            // The wait comes from a configured value read through u.dz(); a value of 5, for
            // example, waits at most five seconds.
            Integer timeoutSeconds = (Integer) com.google.android.gms.ads.internal.u.dz().a(timeout);
            return video.get(timeoutSeconds.intValue(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers can still see the interruption after null is
            // returned.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
        } catch (TimeoutException e2) {
        } catch (CancellationException e3) {
        }
        return null;
    }

    @Override
    public final com.google.android.gms.ads.internal.formats.i.a_2 a(ir delegate, JSONObject jsonResponse) throws InterruptedException, ExecutionException, JSONException {
        List<ll<com.google.android.gms.ads.internal.formats.c_2>> images = delegate.a(jsonResponse, "images", true, this.YX, this.YY);
        Future icon = delegate.a(jsonResponse, "app_icon", true, this.YX);
        JSONObject videoJson = jsonResponse.optJSONObject("video");
        ll video;
        // A missing video object or an empty vast_xml resolves at once to a null video, so b
        // returns null and the ad gets no video fields.
        if (videoJson == null) {
            video = new lj<>(null);
        } else if (TextUtils.isEmpty(videoJson.optString("vast_xml"))) {
            video = new lj<>(null);
        } else {
            is videoController = new is(delegate.mContext, delegate.gv, delegate.XK, delegate.mT, delegate.Ys);
            li videoFuture = new li<>();
            video = videoFuture;
            com.google.android.gms.ads.internal.u.dn();
            // The video is loaded on the UI thread and delivered through videoFuture.
            kt.runOnUiThread(new is$1(videoController, videoJson, videoFuture));
        }
        // Every load is started before any get() call, so the loads run at the same time.
        Future attribution = delegate.h(jsonResponse);
        List<com.google.android.gms.ads.internal.formats.c_2> images2 = new ArrayList();
        // Waits for each image in order; an ExecutionException from any image propagates out of
        // this method.
        for (ll future : images) {
            images2.add((com.google.android.gms.ads.internal.formats.c_2) future.get());
        }
        lw video2 = it.b(video);
        // getString throws JSONException when headline, body or call_to_action is absent; rating
        // defaults to -1.0, and store and price default to empty strings.
        return new com.google.android.gms.ads.internal.formats.d(jsonResponse.getString("headline"), images2, jsonResponse.getString("body"), (du) icon.get(), jsonResponse.getString("call_to_action"), jsonResponse.optDouble("rating", -1.0d), jsonResponse.optString("store"), jsonResponse.optString("price"), (com.google.android.gms.ads.internal.formats.a_2) attribution.get(), new Bundle(), video2 != null ? video2.lz() : null, video2 != null ? video2.getView() : null);
    }

    public it(boolean useHttps, boolean useCache) {
        this.YX = useHttps;
        this.YY = useCache;
    }
}
