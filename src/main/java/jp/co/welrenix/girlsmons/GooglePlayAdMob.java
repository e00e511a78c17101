/*
 * Shows and hides one AdMob banner at the bottom of the game activity, and reports the screen and
 * banner sizes as JSON. A lazily created singleton holds the single AdView, and the static _s
 * methods send calls to it. show and hide post their work to the UI thread, so the null check on
 * mAdView and the creation or removal of the view happen there in the order they were posted.
 * Repeated show calls therefore add no second banner.
 */
package jp.co.welrenix.girlsmons;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;

public class GooglePlayAdMob {	
	private static GooglePlayAdMob sInstance;
	private AdView mAdView;

	public static GooglePlayAdMob getInstance() {
		if (sInstance == null) {
			sInstance = new GooglePlayAdMob();
		}
		return sInstance;
	}
	
	public static void show_s() {
		getInstance().show();
	}
	
	public void show() {
        ((Activity)AppActivity.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Only the first show after construction or after a hide builds a view; later
            	// calls while a banner exists do nothing.
            	if (mAdView == null) {
                    FrameLayout.LayoutParams	adParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            // Anchors the wrap-content banner to the bottom centre of the
                            // activity's content frame.
                            adParams.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
                    mAdView = new AdView(AppActivity.getContext());
                    mAdView.setAdUnitId(Settings.AdMob_AdUnitID);
            		mAdView.setAdSize(AdSize.BANNER);
            		// Colour 0 is fully transparent, so no backdrop shows before the ad loads.
            		mAdView.setBackgroundColor(0);
            		AdRequest adRequest = new AdRequest.Builder().addTestDevice("").build();
            		mAdView.loadAd(adRequest);
                    ((Activity)AppActivity.getContext()).addContentView(mAdView, adParams);
            	}
            }
        });
    }
	
	public static void hide_s() {
		getInstance().hide();
	}
	
	public void hide() {
		((Activity)AppActivity.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (mAdView != null) {
            		((ViewGroup)mAdView.getParent()).removeView(mAdView);
            		mAdView.destroy();
            		mAdView = null;
            	}
            }
        });
    }
	
	public static String getBannerSize_s() {return getInstance().getBannerSize();}
	/**
	 * Sizes are in pixels; at screen density 3, for example, the 320x50 dp banner gives
	 * bannerWidth 960 and bannerHeight 150 alongside the display size.
	 */
	public String getBannerSize() {
		String result = "";

		try {
			Point screenSize = new Point();

			((Activity)AppActivity.getContext()).getWindowManager().getDefaultDisplay().getSize(screenSize);

			JSONObject json = new JSONObject();
			json.put("screenWidth", screenSize.x);
			json.put("screenHeight", screenSize.y);
			json.put("bannerWidth", AdSize.BANNER.getWidthInPixels(AppActivity.getContext()));
			json.put("bannerHeight", AdSize.BANNER.getHeightInPixels(AppActivity.getContext()));

			result = json.toString();
		}
		catch (Exception exception) {
			JSONObject json = new JSONObject();
			result = json.toString();
		}

		return result;
	}
}
