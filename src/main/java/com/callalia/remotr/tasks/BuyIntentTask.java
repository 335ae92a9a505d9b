package com.callalia.remotr.tasks;

import android.os.Bundle;

import rx.e_2;

public final class BuyIntentTask implements rx.a_2.a_3 {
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
	public void B(Object t) {
		e_2 subscriber = (e_2) t;
		
		// A missing billing service yields null, not an error.
		if(billingService == null) {
			subscriber.A(null);
			return;
		}
		
		try {
			Bundle pendingIntent = billingService.a(3, packageName, sku, type, developerPayload);
			subscriber.A(pendingIntent);
		} catch(Exception e) {
			// Every exception goes to f here, unlike SkuDetailsTask, which catches only
			// RemoteException.
			subscriber.f(e);
		}
	}
}
