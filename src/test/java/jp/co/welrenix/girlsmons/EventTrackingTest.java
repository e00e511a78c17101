/*
 * Checks that EventTracking.tutorial logs under the MAT and Facebook tags only while each tracker
 * is enabled in Settings.
 */
package jp.co.welrenix.girlsmons;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {
    @After
    public void tearDown() {
        // The flags are changed through static Settings calls, so both are turned back on for
        // whatever runs next.
        Settings.enableMAT(true);
        Settings.enableFacebook(true);
    }

    @Test
    public void tutorialReachesOnlyTheEnabledTrackers() {
        Robolectric.buildActivity(AppActivity.class).setup();
        EventTracking.tutorial();
        assertEquals("measureEvent Tutorial Complete", lastLog("MAT"));
        assertEquals("logEvent fb_mobile_tutorial_completion", lastLog("Facebook"));

        Settings.enableMAT(false);
        Settings.enableFacebook(false);
        // MAT's count is taken just before the second call, so only that call's logs are compared.
        // Facebook must still hold just the first call's single entry.
        int mat = ShadowLog.getLogsForTag("MAT").size();
        EventTracking.tutorial();
        assertEquals(mat, ShadowLog.getLogsForTag("MAT").size());
        assertEquals(1, ShadowLog.getLogsForTag("Facebook").size());
    }

    private static String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Throws IndexOutOfBoundsException when nothing was logged under the tag.
        return logs.get(logs.size() - 1).msg;
    }
}
