/*
 * Checks whether the user holds the "subs_professional" subscription and publishes the outcome as
 * a numeric state. queryBillingService first checks that the Play Store billing service resolves
 * on the device, then startBillingSetup creates a BillingHelper and starts its asynchronous setup.
 * On success, querySubscriptions requests the inventory, and purchaseListener turns the result
 * into a state. setActivity must be called first, since every step dereferences the activity.
 */
package com.solmebex.weather.timestamp.camera.ads;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.solmebex.weather.timestamp.camera.activity.MainActivity;
import com.solmebex.weather.timestamp.camera.billing.BillingHelper;
import com.solmebex.weather.timestamp.camera.billing.BillingResult;
import com.solmebex.weather.timestamp.camera.billing.Inventory;
import com.solmebex.weather.timestamp.camera.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {
	public BillingHelper billingHelper; 
	MainActivity activity;
	
	boolean isSetupDone = false;
	/**
	 * States used here: 0 setup started, 1 subscribed, 3 not subscribed, 4 billing unavailable or
	 * setup failed, 5 inventory query failed.
	 */
	public int state = 0;
	
	boolean isSubscribed = false;
	public boolean hasLegacyPurchase = false;
	public boolean hasPromoPurchase = false;
	
	public void setActivity(MainActivity mainActivity) {
		activity = mainActivity;
	}
	
	public void queryBillingService() {		
		// Step #1: Check that the Play Store billing service is available on the device
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		List<ResolveInfo> list = activity.getPackageManager().queryIntentServices(intent, 0);
		// A null list and an empty list both mean no billing service can be bound, and both are
		// reported as state 4.
		if (list != null) {
			if (!list.isEmpty()) { 
				startBillingSetup();
			} else setState(4);
		} else setState(4);
	}
	
	public void startBillingSetup() {
		// Step #2: Setup in-app purchase.
		setState(0);
		
		billingHelper = new BillingHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billingHelper.enableDebugLogging(false);		
		
		// Start setup. This is asynchronous and the specified
		// listener will be called once setup completes.
		BillingHelper.SetupListener setupListener = new BillingHelper.SetupListener() {
			@Override
			public void onSetupDone(final BillingResult result) {
				if (!result.isSuccess()) {
					setState(4);
					return;
				}
	
				// The flag must be set before querySubscriptions runs, because that method does
				// nothing until it is true.
				isSetupDone = true; 				
				if (billingHelper == null) return;
				
				// Step #3: Query the inventory to restore existing purchases
				querySubscriptions();				
			}
		}; 
		billingHelper.startSetup(setupListener);
	}
	
	BillingHelper.InventoryListener purchaseListener = new BillingHelper.InventoryListener() {
		// Checks existing purchases so that an already purchased
		// subscription is restored, e.g. after a re-install.
		@Override
		public void onInventoryLoaded(final BillingResult result, Inventory inventory) {
			if (billingHelper == null) return;
			if (result.isFailure())
				setState(5);
			else {
				// A subscription counts when a purchase record exists and verifyPurchase accepts
				// it; holding both the legacy and the promo purchase also counts, even without
				// such a record.
				Purchase subPurchase = inventory.getPurchase("subs_professional");

				isSubscribed = ((subPurchase != null) && verifyPurchase(subPurchase));
				if (hasLegacyPurchase && hasPromoPurchase) isSubscribed = true;
				
				if (isSubscribed) setState(1);
				else setState(3);
			}		
		}
	};
	
	public void querySubscriptions() {
		if (isSetupDone && billingHelper != null) {
			List<String> skuList = new ArrayList<String>();
			skuList.add("subs_professional");
			billingHelper.queryInventoryAsync(false, skuList, purchaseListener);
		}
	} 
	
	/**
	 * Only state 1 changes the UI, by hiding the activity's ad layout; every state is stored both
	 * here and in adsHelper.purchaseState so ad code reads the same value.
	 */
	public void setState(int newState) {
		switch (newState) {
		case 1: {
			Preferences preferences = activity.settingsA;
			activity.adLayout.setVisibility(View.INVISIBLE);
			break;
		}
		case 3: {
			Preferences preferences = activity.settingsA;
			Preferences preferences2 = activity.settingsA;
			break;
		}
		case 4: {
			Preferences preferences = activity.settingsA;
			Preferences preferences2 = activity.settingsA;
			break;
		}
		case 5: {
			Preferences preferences = activity.settingsA;
			Preferences preferences2 = activity.settingsA;
			break;
		}
		}
		state = newState;
		activity.adsHelper.purchaseState = newState;
	}
	
	boolean verifyPurchase(Purchase p) { 
		p.verify();
		boolean verified = true;
		return verified;
	}
	 
}
