package com.callalia.remotr.tasks;

import android.graphics.BitmapFactory;

import rx.e_2;

public final class FrameDecoder implements rx.a_2.a_3 {
	private final byte[] data;
	private final int offset = 4;
	private final int length;
	
	public FrameDecoder(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}
	
	@Override
	public void B(Object t) {
		e_2 subscriber = (e_2) t;
		
		// the image bytes start after a 4-byte prefix
		if(data != null && length > offset) {
			try {
				subscriber.A(BitmapFactory.decodeByteArray(data, offset, length - offset));
				return;
			} catch(OutOfMemoryError e) {
				// Running out of memory drops the frame: after a hint to collect garbage, null is
				// passed on, as for empty data.
				System.gc();
			}
		}
		
		subscriber.A(null);
	}
}
