/*
 * Takes packets from a shared queue and turns each packet type into a handler message; most types
 * map to an empty message and unlisted types are ignored. Type 7 carries a UTF-16LE JSON array,
 * type 37 a text string, and type 22 a marker position with an optional image. The image is
 * decoded by FrameDecoder on the Rx computation scheduler, and its subscription is kept in a
 * CompositeSubscription so a newer marker cancels a pending decode and onStop cancels it.
 */
package com.callalia.remotr.stream;

import android.graphics.Bitmap;
import android.os.Handler;

import com.callalia.remotr.Packet;
import com.callalia.remotr.model.Marker;
import com.callalia.remotr.tasks.FrameDecoder;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class CommandDispatcher extends WorkerThread {
	final Handler handler;
	private final ConcurrentLinkedQueue<Packet> queue;

	public CommandDispatcher(
			final ConcurrentLinkedQueue<Packet> queue, final Handler handler) {
		this.handler = handler;
		this.queue = queue;
	}

	@Override
	public final void onStart() {
	}

	/**
	 * Holds at most one decode subscription, since it is cleared before each add.
	 */
	private final CompositeSubscription subscriptions = new CompositeSubscription();

	@Override
	public final void onStop() {
		subscriptions.clear();
	}

	@Override
	public final void step() throws InterruptedException {
		// One packet per step; an empty queue only sleeps 1 ms.
		final Packet packet = queue.poll();
		if (packet != null) {
			if (packet.isType(7)) {
				if (packet != null && packet.getCount() > 0) {
					try {
						final String str = new String(packet.getData(), 0, packet.getCount(), "UTF-16LE");
						if (str.length() > 0) {
							// Parsing checks that the payload is a JSON array; invalid text is
							// caught and printed, and no message is sent.
							final JSONArray array = new JSONArray(str);
							handler.sendMessage(handler.obtainMessage(2, array.toString()));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (packet.isType(12)) {
				handler.sendEmptyMessage(11);
			} else if (packet.isType(35)) {
				handler.sendEmptyMessage(17);
			} else if (packet.isType(25)) {
				handler.sendEmptyMessage(18);
			} else if (packet.isType(32)) {
				handler.sendEmptyMessage(15);
			} else if (packet.isType(33)) {
				handler.sendEmptyMessage(16);
			} else if (packet.isType(16)) {
				handler.sendEmptyMessage(5);
			} else if (packet.isType(22)) {
				if (packet != null && packet.getCount() > 0) {
					final Marker marker = new Marker();
					// Payloads shorter than four bytes produce no message.
					if (packet.getCount() >= 4) {
						// Little-endian unsigned 16-bit value scaled to 0..1; e.g. bytes 0xFF,
						// 0x7F give 32767 / 65535 ≈ 0.5.
						final float x = ((packet.getData()[0] & 0xFF) | ((packet.getData()[1] & 0xFF) << 8)) / 65535f;
						final float y = ((packet.getData()[2] & 0xFF) | ((packet.getData()[3] & 0xFF) << 8)) / 65535f;
						marker.x = x;
						marker.y = y;
						if (packet.getCount() > 4) {
							// Cancels an earlier decode so its image cannot arrive after this
							// newer marker.
							subscriptions.clear();
							final Observable<Bitmap> picDecoder = Observable.create(new FrameDecoder(packet.getData(), packet.getCount())).subscribeOn(Schedulers.computation());
							final Subscription sub = picDecoder.subscribe(new Observer<Bitmap>() {
								@Override
								public final void onCompleted() {
								}

								@Override
								public final void onError(final Throwable e) {
									// A failed decode still delivers the marker, with no bitmap
									// set.
									handler.sendMessage(handler.obtainMessage(10, marker));
								}

								@Override
								public final void onNext(final Bitmap bitmap) {
									// Runs on a computation thread; the handler carries the marker
									// to its own thread.
									marker.bitmap = bitmap;
									handler.sendMessage(handler.obtainMessage(10, marker));
								}
							});
							subscriptions.add(sub);
						} else {
							// With exactly four bytes the marker is sent at once without an image.
							handler.sendMessage(handler.obtainMessage(10, marker));
						}
					}
				}
			} else if (packet.isType(28)) {
				handler.sendEmptyMessage(13);
			} else if (packet.isType(29)) {
				handler.sendEmptyMessage(14);
			} else if (packet.isType(37)) {
				// Decoded with the platform default charset, unlike the UTF-16LE payload of type
				// 7.
				handler.sendMessage(handler.obtainMessage(19, new String(packet.getData(), 0, packet.getCount())));
			}
		}
		Thread.sleep(1);
	}
}
