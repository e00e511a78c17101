/*
 * Checks the banner's lifecycle. A second show adds no second view, and the banner sits at the
 * bottom centre of the content view. The size JSON gives the screen in pixels and a 320 by 50
 * banner scaled by density. hide removes the view and logs the ad unit's destruction.
 */
package jp.co.welrenix.girlsmons;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayAdMobTest {
    @Test
    public void bannerShowsOnceAtTheBottomCentreGivesItsSizeAndHides() throws Exception {
        // sInstance is cleared so the singleton is rebuilt for this activity instead of keeping a
        // banner from an earlier test.
        ReflectionHelpers.setStaticField(GooglePlayAdMob.class, "sInstance", null);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        GooglePlayAdMob.show_s();
        GooglePlayAdMob.show_s();
        // The content view must hold exactly one child after two show calls.
        assertEquals(1, content.getChildCount());
        AdView banner = (AdView) content.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        JSONObject size = new JSONObject(GooglePlayAdMob.getBannerSize_s());
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(screen.x, size.getInt("screenWidth"));
        assertEquals(screen.y, size.getInt("screenHeight"));
        // Example: at density 1.5 the banner must measure 480 by 75 pixels.
        assertEquals(Math.round(320 * density), size.getInt("bannerWidth"));
        assertEquals(Math.round(50 * density), size.getInt("bannerHeight"));

        GooglePlayAdMob.hide_s();
        assertEquals(0, content.getChildCount());
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdMob");
        assertEquals("destroy " + Settings.AdMob_AdUnitID, logs.get(logs.size() - 1).msg);
    }
}
