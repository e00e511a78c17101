/*
 * Installs the DeployGate SDK when the application starts, only if Settings enables it.
 */
package jp.co.welrenix.girlsmons;

import android.app.Application;

import com.deploygate.sdk.DeployGate;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		if (Settings.Enable_DeployGate) {
			DeployGate.install(this, null, true);
		}
	}
}
