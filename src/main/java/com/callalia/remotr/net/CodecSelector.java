/*
 * Walks the regular codec list in order and returns the first decoder whose supported types
 * include the MIME type.
 */
package com.callalia.remotr.net;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/** Picks a decoder for a MIME type from the device's codec list. */
public final class CodecSelector {
    /** The first decoder that supports mime, or null when there is none. */
    public static MediaCodecInfo findDecoder(Context context, String mime) {
        // REGULAR_CODECS lists only the codecs suited to ordinary buffer-to-buffer use.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    // Compared case-insensitively, as MIME types are.
                    if (type.equalsIgnoreCase(mime)) {
                        return info;
                    }
                }
            }
        }
        return null;
    }
}
