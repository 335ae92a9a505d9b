/*
 * Requests a purchase bundle for one SKU from the billing service object and emits it once to the
 * subscriber, or emits null when no service was given.
 */
package com.callalia.remotr.tasks;

import android.os.Bundle;

import rx.Observable;
import rx.Subscriber;

public final class BuyIntentTask implements Observable.OnSubscribe<Bundle> {
	private final com.a.a.a.a_2 billingService;
	private final String packageName;
	private final String sku;
	private final String type;
	private final String developerPayload;
	
	public BuyIntentTask(com.a.a.a.a_2 billingService, String packageName, String sku, String type, String developerPayload) {
		this.billingService = billingService;
		this.packageName = packageName;
		this.sku = sku;
		this.type = type;
		this.developerPayload = developerPayload;
	}
	
	@Override
	public void call(Subscriber<? super Bundle> subscriber) {
		if(billingService == null) {
			subscriber.onNext(null);
			return;
		}
		
		try {
			// The leading 3 is passed as the first argument on every call, and the returned bundle
			// is emitted as is, without checking its contents.
			Bundle pendingIntent = billingService.a(3, packageName, sku, type, developerPayload);
			subscriber.onNext(pendingIntent);
		} catch(Exception e) {
			// Every exception goes to onError here, unlike SkuDetailsTask, which catches only
			// RemoteException.
			subscriber.onError(e);
		}
	}
}
