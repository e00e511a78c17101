/*
 * Hosts the game. onCreate initialises the MobileAppTracker and Tapjoy SDKs when Settings enables
 * them. Resume, pause, activity results and destroy are forwarded to the GooglePlayPurchase
 * singleton.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import com.mobileapptracker.MobileAppTracker;
import com.tapjoy.Tapjoy;

import jp.co.welrenix.girlsmons.Settings;
import jp.co.welrenix.girlsmons.purchase.GooglePlayPurchase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Settings.Enable_MAT) {
			MobileAppTracker.init(getApplicationContext(), Settings.MAT_AdvertiserID, Settings.MAT_ConversionKey);
		}

		if (Settings.Enable_Tapjoy) {
			Tapjoy.setDebugEnabled(Settings.Tapjoy_EnableDebug);
			Tapjoy.setGcmSender(Settings.Tapjoy_GCMSenderID);
			Tapjoy.connect(getApplicationContext(), Settings.Tapjoy_AppKey);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// register here is paired with unregister in onPause, so the registration lasts only while
		// the activity is in the foreground.
		GooglePlayPurchase.getInstance().register();
	}

	@Override
	protected void onPause() {
		GooglePlayPurchase.getInstance().unregister();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The purchase screen's result reaches the billing code only through this forward; without
		// it the purchase never completes.
		GooglePlayPurchase.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Disposed before super.onDestroy, so the billing service is unbound while the activity
		// still exists.
		GooglePlayPurchase.getInstance().dispose();
		super.onDestroy();
	}
}
