/*
 * Decodes a prefixed byte array into a Bitmap and emits it once, emitting null instead when the
 * data is missing, no longer than the prefix, or the decode runs out of memory.
 */
package com.callalia.remotr.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import rx.Observable;
import rx.Subscriber;

public final class FrameDecoder implements Observable.OnSubscribe<Bitmap> {
	private final byte[] data;
	private final int offset = 4;
	private final int length;
	
	public FrameDecoder(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}
	
	@Override
	public void call(Subscriber<? super Bitmap> subscriber) {
		// the image bytes start after a 4-byte prefix
		if(data != null && length > offset) {
			try {
				// Decodes length minus 4 bytes; for a length of 10 that is bytes 4 through 9.
				subscriber.onNext(BitmapFactory.decodeByteArray(data, offset, length - offset));
				return;
			} catch(OutOfMemoryError e) {
				System.gc();
			}
		}
		
		subscriber.onNext(null);
	}
}
