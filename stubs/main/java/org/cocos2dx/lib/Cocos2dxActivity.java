/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (not served): a plain Activity whose static
 * getContext() returns the running activity. The engine's GL view and native game are not here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }
}
