/*
 * Checks that App sets up DeployGate only when Settings.Enable_DeployGate is on. The running App
 * was created with the flag off, so a second App is built by hand after the flag is turned on.
 */
package jp.co.welrenix.girlsmons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.deploygate.sdk.DeployGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void deployGateIsInstalledOnlyWhenEnabled() {
        // the running App was created with Enable_DeployGate unset
        assertFalse(DeployGate.isInitialized());

        Settings.Enable_DeployGate = true;
        try {
            App app = new App();
            // attach is not public, so reflection calls it to give the new App a base context
            // before onCreate, as the framework would.
            ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
            app.onCreate();
            assertTrue(DeployGate.isInitialized());
        } finally {
            // Reset in finally, so other tests see the flag off even when an assertion fails.
            Settings.Enable_DeployGate = false;
        }
    }
}
