/*
 * Queries the billing service object for details of a list of SKU ids and emits the returned
 * bundle once, or emits null when no service was given.
 */
package com.callalia.remotr.tasks;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;

public final class SkuDetailsTask implements Observable.OnSubscribe<Bundle> {
	private final com.a.a.a.a_2 billingService;
	private final String packageName;
	private final ArrayList<String> skuIds;
	private final String type;
	
	public SkuDetailsTask(com.a.a.a.a_2 billingService, String packageName, ArrayList<String> skuIds, String type) {
		this.billingService = billingService;
		this.packageName = packageName;
		this.skuIds = skuIds;
		this.type = type;
	}
	
	@Override
	public void call(Subscriber<? super Bundle> subscriber) {
		if(billingService == null) {
			subscriber.onNext(null);
			return;
		}
		
		Bundle querySkus = new Bundle();
		// The ids go into the query bundle under the ITEM_ID_LIST key, passed on as given, even
		// when the list is empty.
		querySkus.putStringArrayList("ITEM_ID_LIST", skuIds);
		
		try {
			// Passes the same leading 3 as BuyIntentTask, with the type string placed before the
			// query bundle.
			Bundle skuDetails = billingService.a(3, packageName, type, querySkus);
			subscriber.onNext(skuDetails);
		} catch(RemoteException e) {
			// Only RemoteException reaches onError; any other exception from the call is not caught
			// here.
			subscriber.onError(e);
		}
	}
}
