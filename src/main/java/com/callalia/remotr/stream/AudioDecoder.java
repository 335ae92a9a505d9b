/*
 * Decodes MP3 packets taken from a shared queue with a MediaCodec and plays the resulting 16-bit
 * PCM through an AudioTrack. onStart builds a 48 kHz stereo MPEG format, starts the codec and
 * reads the music stream volume. Each step feeds at most one packet into a free input buffer,
 * handles at most one output event, and writes pending PCM to the track. The track is only created
 * when the codec reports an output format change, so nothing plays before that. Pausing, a cleared
 * running2 flag or zero volume make step only sleep, and failures are reported to analytics before
 * the codec is restarted.
 */
package com.callalia.remotr.stream;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.google.android.gms.analytics.HitBuilders;
import com.callalia.remotr.AnalyticsTracker;
import com.callalia.remotr.ExceptionFormatter;
import com.callalia.remotr.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class AudioDecoder extends WorkerThread {
	private final ConcurrentLinkedQueue<Packet> queue;
	private final Context context;

	public AudioDecoder(final Context context, final ConcurrentLinkedQueue<Packet> queue) {
		this.queue = queue;
		this.context = context;
		// Decoded output larger than this capacity makes step replace the buffer with one sized to
		// fit.
		this.pcmBuffer = ByteBuffer.allocate(5000); // bigger buffer than 5000 = reallocate it
	}

	/**
	 * Sends a non-fatal exception hit whose description comes from ExceptionFormatter for the
	 * current thread, with the codec name in parentheses, or "unknown" when codecName is null.
	 */
	private void reportError(final Exception e) {
		AnalyticsTracker.getTracker(this.context.getApplicationContext()).send(new HitBuilders.ExceptionBuilder().setDescription((new ExceptionFormatter(
				context.getApplicationContext(), null)).getDescription(Thread.currentThread().getName(), e) + "(" + ((this.codecName != null ? this.codecName : "unknown") + ")")).setFatal(false).build());
	}

	private MediaFormat format;
	final int sampleRate = 48000;
	final int channelCount = 2;
	final int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
	private AudioTrack audioTrack = null;
	private boolean paused = false;
	private AudioManager audioManager = null;
	/**
	 * Raw stream volume index from AudioManager, not a 0..1 gain; step treats any value at or
	 * below zero as muted and skips decoding.
	 */
	private float volume;
	public boolean running2 = true;

	@Override
	public final void onStart() {
		this.format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, sampleRate, channelCount);
		new StringBuilder("Format ").append(format);
		startCodec();
		this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		refreshVolume();
	}

	/**
	 * Only takes effect once a track exists, so a pause before the first output format change is
	 * ignored.
	 */
	public void pause() {
		if (audioTrack != null) {
			paused = true;
		}
	}

	public void resumePlayback() {
		if (audioTrack != null) {
			paused = false;
		}
	}

	private MediaCodec codec = null;
	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	private final String codecName = null;

	/**
	 * Stops any previous codec first, so a restart after an error releases the old instance. The
	 * named software MP3 decoder is tried first, then any decoder for audio/mpeg; if both fail,
	 * codec stays null and step only sleeps.
	 */
	private void startCodec() {
		this.stopCodec();
		try {
			codec = MediaCodec.createByCodecName("OMX.google.mp3.decoder");
		} catch (final Exception ex) {
			try {
				ex.printStackTrace();
				codec = MediaCodec.createDecoderByType("audio/mpeg");
			} catch (final Exception e) {
				reportError(e);
				stopCodec();
				return;
			}
		}
		try {
			codec.configure(format, null, null, 0);
			codec.start();
			// Below API 21, buffers are reached by index into arrays fetched once after start.
			if (Build.VERSION.SDK_INT < 21) {
				inputBuffers = codec.getInputBuffers();
				outputBuffers = codec.getOutputBuffers();
			}
			// Drops any input index obtained from a previous codec instance.
			inputBufferIndex = -1;

		} catch (final Exception e) {
			reportError(e);
			stopCodec();
		}
	}

	/**
	 * Nested finally blocks ensure release is attempted and codec is nulled even if stop or
	 * release throws.
	 */
	private void stopCodec() {
		if (codec != null) {
			try {
				codec.stop();
			} catch (final Exception ignored) {
			} finally {
				try {
					codec.release();
				} catch (final Exception ignored) {
				} finally {
					codec = null;
				}
			}
		}
	}

	private void releaseAudioTrack() {
		if (audioTrack != null) {
			try {
				audioTrack.stop();
				audioTrack.flush();
			} catch (final Exception e) {
				e.printStackTrace();
			} finally {
				try {
					audioTrack.release();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				audioTrack = null;
			}
		}
	}

	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	/**
	 * Kept across steps: a dequeued input buffer is held until a packet arrives instead of being
	 * requested again, and -1 means none is held.
	 */
	private int inputBufferIndex = -1;
	/**
	 * Position to limit is the decoded PCM not yet accepted by the track.
	 */
	private ByteBuffer pcmBuffer;

	@SuppressWarnings("deprecation")
	@Override
	public final void step() throws InterruptedException {
		if (!this.running2 || paused || volume <= 0.0f) {
			Thread.sleep(5);
			return;
		}
		try {
			if (codec != null) {
				if (inputBufferIndex < 0) {
					// Timeout 0 makes this non-blocking; a negative result means no buffer is free
					// yet.
					inputBufferIndex = codec.dequeueInputBuffer(0);
				}
				if (inputBufferIndex >= 0) {
					final Packet packet = queue.poll();
					if (packet != null) {
						final ByteBuffer buffer;
						if (Build.VERSION.SDK_INT < 21) {
							buffer = inputBuffers[inputBufferIndex];
						} else {
							buffer = codec.getInputBuffer(inputBufferIndex);
						}
						if (buffer != null) {
							((Buffer) buffer).clear();
							// Copies no more than the buffer can hold; e.g. a 5000-byte packet
							// into a 4096-byte buffer queues only the first 4096 bytes.
							final int len = Math.min(buffer.remaining(), packet.getCount());
							buffer.put(packet.getData(), 0, len);
							codec.queueInputBuffer(inputBufferIndex, 0, len, 0, 0);
							// Reset so the next step dequeues a fresh input buffer.
							inputBufferIndex = -1;
						}
					}
				}
				int bufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
				if (bufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (Build.VERSION.SDK_INT < 21 && bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						outputBuffers = codec.getOutputBuffers();
					} else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						final MediaFormat newFormat = codec.getOutputFormat();
						// The old track is released before one is built for the sample rate the
						// codec reports; the channel configuration stays the fixed stereo value.
						releaseAudioTrack();
						try {
							final int sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
							final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
							audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
							audioTrack.play();
						} catch (final Exception ignored) {
							// On failure audioTrack stays null, so decoded PCM is not written.
							releaseAudioTrack();
						}
						new StringBuilder().append("decoder output format changed: ").append(newFormat);
					} else if (bufferIndex >= 0) {
						final ByteBuffer buffer;
						if (Build.VERSION.SDK_INT < 21) {
							buffer = outputBuffers[bufferIndex];
						} else {
							buffer = codec.getOutputBuffer(bufferIndex);
						}
						if (buffer != null) {
							// e.g. capacity 5000 and an output of 8192 bytes allocate a new
							// 8192-byte buffer.
							if (pcmBuffer.capacity() < bufferInfo.size) {
								new StringBuilder().append("Reallocating audio buffer ").append(pcmBuffer.capacity()).append("->").append(bufferInfo.size);
								pcmBuffer = ByteBuffer.allocate(bufferInfo.size);
							}
							((Buffer) pcmBuffer).clear();
							// After this copy, setting position to the size and flipping marks
							// bytes 0..size as pending for the track.
							buffer.get(pcmBuffer.array(), 0, bufferInfo.size);
							((Buffer) pcmBuffer).position(bufferInfo.size);
							((Buffer) pcmBuffer).flip(); // flip sets limit to position and position to 0
							((Buffer) buffer).clear();
						}
						// False means the codec does not render the buffer itself, since its PCM
						// was copied out above.
						codec.releaseOutputBuffer(bufferIndex, false);
					}
				}
				if (pcmBuffer.remaining() > 0 && audioTrack != null) {
					if (Build.VERSION.SDK_INT >= 21) {
						// The ByteBuffer overload advances pcmBuffer's position by what it
						// accepts; any remainder is retried on later steps.
						audioTrack.write(pcmBuffer, pcmBuffer.remaining(), AudioTrack.WRITE_NON_BLOCKING);
					} else {
						int written = audioTrack.write(pcmBuffer.array(), pcmBuffer.position(), pcmBuffer.remaining());
						// A negative error code leaves the position unchanged, so the same bytes
						// are offered again next step.
						if (written > 0) {
							((Buffer) pcmBuffer).position(pcmBuffer.position() + written);
						}
					}
				}
			}
		} catch (final Exception e) {
			reportError(e);
			// Restarting also resets inputBufferIndex, so no index from the failed codec is
			// reused.
			this.startCodec();
		}
		Thread.sleep(1);
	}

	@Override
	public final void onStop() {
		// The track is released before the codec.
		this.releaseAudioTrack();
		this.stopCodec();
	}

	public float refreshVolume() {
		// Before onStart sets audioManager this returns 0 and leaves volume unchanged.
		if (this.audioManager != null) {
			this.volume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			new StringBuilder().append(volume);
			return volume;
		}
		return 0.0f;
	}
}
