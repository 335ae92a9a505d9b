/*
 * Decodes H.264 frames from a packet queue with a MediaCodec that renders to the given surface,
 * one non-blocking pass per step() call. Until the parameter-set parser holds both SPS and PPS,
 * frames only feed that parser; then startDecoder() configures the codec with them and later
 * frames are copied into codec input buffers. Stale frames are cleared from the queue by arrival
 * time, and decoded output is rendered once it is at least maxLatencyMs old. handleError() counts
 * non-transient codec errors and rebuilds the decoder after more than 60.
 */
package com.callalia.remotr.stream;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.callalia.remotr.ExceptionFormatter;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.Packet;
import com.callalia.remotr.net.CodecSelector;
import com.callalia.remotr.net.H264ParameterSetParser;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class VideoDecoder extends WorkerThread {
    /**
     * Used twice: a polled frame older than this many milliseconds empties the rest of the queue,
     * and an output buffer is rendered only once its latency reaches this value.
     */
    private final int maxLatencyMs = 130;
    private final ConcurrentLinkedQueue<Packet> frameQueue;
    private MediaCodec codec = null;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] inputBuffers;
    private MediaFormat format;
    private final Context context;
    private Surface surface = null;
    /**
     * Buffer indexes kept between steps; -1 means none is held, so a new one is dequeued only
     * after the previous one is used.
     */
    private int inputIndex = -1, outputIndex = -1;
    private final ConnectionThread connection;
    private long lastTimestamp = 0;
    /**
     * Non-transient errors since the last restart.
     */
    private int errorCount = 0;
    private String codecName = null;

    /**
     * Collects SPS and PPS from incoming frames; their presence is what lets step() start the
     * codec.
     */
    private final H264ParameterSetParser codecConfig = new H264ParameterSetParser();
    private final Handler handler;

    public VideoDecoder(Context context, Surface surface,
                        ConcurrentLinkedQueue<Packet> frameQueue,
                        ConnectionThread connection, Handler handler) {
        this.context = context;
        this.frameQueue = frameQueue;
        this.connection = connection;
        this.handler = handler;
        this.surface = surface;
        // Frames queued before this decoder existed are discarded; onStart() clears again when the
        // thread starts.
        frameQueue.clear();
    }

    @Override
    public final void onStart() {
        frameQueue.clear();
    }

    /**
     * Frame waiting for an input buffer; kept across steps until queued or dropped.
     */
    private Packet frame;

    /**
     * Replaces any running codec with one configured from the parsed SPS, PPS and size; on any
     * failure the codec is released and left null, so the next step() retries.
     */
    private void startDecoder() {
        releaseCodec();
        try {
            new StringBuilder("Starting decoder ").append(codecConfig.width).append("x")
                    .append(codecConfig.height);
            inputIndex = -1;
            outputIndex = -1;

            // A decoder chosen by CodecSelector is preferred; otherwise the platform's default AVC
            // decoder is used, whose name can only be read from API 18.
            MediaCodecInfo codecInfo = CodecSelector.findDecoder(context, MediaFormat.MIMETYPE_VIDEO_AVC);
            if (codecInfo != null) {
                codecName = codecInfo.getName();
                codec = MediaCodec.createByCodecName(codecName);
            } else {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    codecName = codec.getCodecInfo().getName();
                }
            }
            if (codecName != null) {
                new StringBuilder("Decoder found ").append(codecName);
            }

            format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    codecConfig.width, codecConfig.height);
            // csd-0 and csd-1 are the MediaFormat keys for the H.264 SPS and PPS.
            format.setByteBuffer("csd-0", codecConfig.spsBuffer);
            format.setByteBuffer("csd-1", codecConfig.ppsBuffer);

            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                new StringBuilder("Max input size : ").append(format
                        .getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
            } else {
                boolean adaptivePlayback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && supportsAdaptivePlayback();
                int maxHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && adaptivePlayback && format.containsKey(MediaFormat.KEY_MAX_HEIGHT)) {
                    maxHeight = Math.max(maxHeight, format.getInteger(MediaFormat.KEY_MAX_HEIGHT));
                }
                int maxWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && adaptivePlayback && format.containsKey(MediaFormat.KEY_MAX_WIDTH)) {
                    maxWidth = Math.max(maxHeight, format.getInteger(MediaFormat.KEY_MAX_WIDTH));
                }
                // On the device model named here no input size is set and the codec default
                // applies.
                if (!"BRAVIA 4K 2015".equals(Build.MODEL)) {
                    // Size from the number of 16x16 macroblocks
                    maxWidth += 15;
                    int widthInBlocks = maxWidth / 16;
                    maxHeight += 15;
                    // Adding 15 before dividing counts a partial macroblock as whole; for
                    // 1280x720: 1295/16 = 80, 735/16 = 45, 80*45*256*3/4 = 691200 bytes, i.e. 192
                    // bytes per macroblock.
                    int maxInputSize = widthInBlocks * (maxHeight / 16) * 16 * 16 * 3 / 4;
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                }
            }
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            codec.configure(format, surface,
                    null, 0);
            codec.start();
            // Before API 21 input buffers are reached through this array, fetched once after
            // start; later APIs ask the codec for each index.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                inputBuffers = codec.getInputBuffers();
            }
            AnalyticsTracker.getTracker(context.getApplicationContext()).send(
                    new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory("X264Worker")
                            .setAction("DecoderStarted")
                            .setLabel(codecConfig.width + "x" + codecConfig.height)
                            .build());
            new StringBuilder("Decoder started: ")
                    .append(codecConfig.width).append("x").append(codecConfig.height);
        } catch (Exception e) {
            // Transient errors are not reported; the codec is released in both cases.
            if (!isTransientError(e)) {
                AnalyticsTracker.getTracker(context.getApplicationContext()).send(
                        new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StringBuilder().append(new ExceptionFormatter(
                                                context.getApplicationContext(), null)
                                                .getDescription(Thread.currentThread().getName(), e))
                                                .append("(")
                                                .append(codecName != null ? codecName : "unknown").append(")")
                                                .toString())
                                .setFatal(false)
                                .build());
            }
            releaseCodec();
        }
    }

    /**
     * Only a MediaCodec.CodecException on API 21 or later can count as transient; every other
     * error is treated as lasting.
     */
    private static boolean isTransientError(Exception e) {
        boolean isTransient = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof MediaCodec.CodecException) {
            MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
            if (codecException.isTransient()) {
                new StringBuilder("Codec exception: ").append(codecException.getDiagnosticInfo());
                isTransient = true;
            }
        }
        return isTransient;
    }

    /**
     * Any exception while looking up the AVC capabilities answers false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean supportsAdaptivePlayback() {
        MediaCodecInfo.CodecCapabilities codecCapabilities;
        try {
            codecCapabilities = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (Exception e) {
            codecCapabilities = null;
        }
        return codecCapabilities != null && codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
    }

    /**
     * Stops and releases the codec, ignoring failures of each call, and always leaves codec null
     * so startDecoder() can run again.
     */
    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception ignored) {
            } finally {
                try {
                    codec.release();
                } catch (Exception ignored) {
                } finally {
                    codec = null;
                }
            }
        }
    }

    /**
     * Releases the codec and then the surface passed to the constructor, dropping the reference to
     * it.
     */
    @Override
    public final void onStop() {
        releaseCodec();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Dequeue timeouts are zero, so each call moves at most one frame into the codec and one
     * decoded buffer to the surface, otherwise keeping them for the next call.
     */
    @Override
    public final void step() {
        if (codec == null && codecConfig.spsBuffer != null && codecConfig.ppsBuffer != null) {
            startDecoder();
        }

        if (codec != null && inputIndex < 0) {
            try {
                inputIndex = codec.dequeueInputBuffer(0);
            } catch (Exception e) {
                inputIndex = -1;
                handleError(e);
            }
        }

        // Example: a frame stamped at t polled at t+131 ms clears everything queued behind it, yet
        // this frame is still decoded.
        if (frame == null) {
            frame = frameQueue.poll();
            if (frame != null && System.currentTimeMillis() > frame.timestamp + maxLatencyMs) {
                frameQueue.clear(); // We're too late
            }
        }

        // Queue the pending frame
        if (frame != null) {
            // The frame waits while there is no codec or input buffer; frames under 4 bytes are
            // discarded.
            if (codec != null && inputIndex >= 0) {
                try {
                    int expectedSize = frame.getCount();
                    if (expectedSize < 4 || inputIndex < 0) {
                        if (expectedSize < 4) {
                            frame = null;
                        }
                        if (inputIndex < 0) {
                            inputIndex = -1;
                        }
                    } else {
                        ByteBuffer input;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            input = inputIndex < inputBuffers.length ? inputBuffers[inputIndex] : null;
                        } else {
                            input = codec.getInputBuffer(inputIndex);
                        }
                        if (input != null) {
                            ((Buffer) input).clear();

                            // A frame larger than the input buffer is cut to the buffer's space
                            // instead of being dropped.
                            if (expectedSize > input.remaining()) {
                                new StringBuilder("Input data too large ").append(expectedSize)
                                        .append(">").append(input.remaining());
                                expectedSize = input.remaining();
                            }

                            try {
                                input.put(frame.getBuffer(), 0, expectedSize);
                            } catch (Exception ignored) {
                            }

                            // Queueing is tried up to ten times with failures ignored; only if all
                            // fail does a last attempt let its exception reach handleError().
                            for (int i = 0; i < 10; i++) {
                                try {
                                    codec.queueInputBuffer(inputIndex, 0, expectedSize,
                                            frame.timestamp, 0);
                                    inputIndex = -1;
                                    break;
                                } catch (Exception ignored) {
                                }
                            }
                            if (inputIndex >= 0) {
                                codec.queueInputBuffer(inputIndex, 0, expectedSize,
                                        frame.timestamp, 0);
                                inputIndex = -1;
                            }

                            // A queued frame is consumed; a null input buffer instead gives up the
                            // index and keeps the frame for the next buffer.
                            frame = null;
                        } else {
                            inputIndex = -1;
                        }
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            } else if (codecConfig.spsBuffer == null || codecConfig.ppsBuffer == null) {
                // Without a full codec configuration, drop frames the parser does not accept
                if (!codecConfig.parse(frame.getBuffer(), frame.getCount())) {
                    // A frame the parser accepts stays pending and becomes the first input once
                    // the codec starts.
                    frame = null;
                }
            }
        }
        if (codec != null && outputIndex < 0) {
            try {
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            } catch (Exception e) {
                outputIndex = -1;
                handleError(e);
            }
        }

        if (codec != null && outputIndex >= 0) {
            // presentationTimeUs holds the millisecond arrival time passed to queueInputBuffer, so
            // this is milliseconds since the frame's first packet; a negative value counts as
            // exactly maxLatencyMs.
            long latency = System.currentTimeMillis() - bufferInfo.presentationTimeUs;
            if (latency < 0) {
                latency = maxLatencyMs;
            }
            // Younger output is held and checked again next step; once old enough it is rendered
            // and the handler gets message 7.
            if (latency >= maxLatencyMs) { // We're late
                handler.sendEmptyMessage(7);
                try {
                    codec.releaseOutputBuffer(outputIndex, true);
                    outputIndex = -1;
                } catch (Exception e) {
                    outputIndex = -1;
                    handleError(e);
                }
            }
        }
    }

    /**
     * On the 61st non-transient error the error is reported once, the count resets and the decoder
     * is rebuilt.
     */
    private void handleError(Exception e) {
        if (!isTransientError(e)) {
            errorCount++;
            if (errorCount > 60) {
                AnalyticsTracker.getTracker(context.getApplicationContext()).send(
                        new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder()
                                .setDescription(
                                        new StringBuilder().append(new ExceptionFormatter(
                                                context.getApplicationContext(), null)
                                                .getDescription(Thread.currentThread().getName(), e))
                                                .append("(")
                                                .append(codecName != null ? codecName : "unknown")
                                                .append(")")
                                                .toString())
                                .setFatal(false)
                                .build());
                errorCount = 0;
                startDecoder();
            }
        }
    }
}
