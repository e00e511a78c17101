/*
 * Holds global switches and keys that the SDK wrappers read at the moment they are called,
 * covering DeployGate, MobileAppTracker, Tapjoy, AdMob and Facebook. The setter methods only
 * assign their flags, so a change affects later calls but not SDK work already started.
 */
package jp.co.welrenix.girlsmons;

public class Settings {
	
	// DeployGate
	public static boolean Enable_DeployGate = false;
	
	// ファザード
	public static boolean Enable_MAT = true;
	public static String	MAT_AdvertiserID = "YOUR_MAT_ADVERTISER_ID";
	public static String	MAT_ConversionKey = "YOUR_MAT_CONVERSION_KEY";
	
	// タップジョイ
	public static boolean Enable_Tapjoy = true;
    public static boolean Tapjoy_EnableDebug = false;
	public static String  Tapjoy_AppKey = "YOUR_TAPJOY_APP_KEY";
	public static String	Tapjoy_GCMSenderID = "YOUR_GCM_SENDER_ID";
	
	//ＣＭ
	// admob
	public static String AdMob_AdUnitID = "YOUR_ADMOB_AD_UNIT_ID";
	
	// ファザードスイッチ
	public static void enableMAT(boolean flag) {
		Enable_MAT = flag;
	}
	
	// タップジョイスイッチ

	public static void enableTapjoy(boolean flag) {
		Enable_Tapjoy = flag;
	}
	
	public static void tapjoy_enableDebug(boolean flag) {
		Tapjoy_EnableDebug = flag;
	}
	
	// フェイスブックスイッチ
	public static boolean Enable_Facebook = true;
	
	public static void enableFacebook(boolean flag) {
		Enable_Facebook = flag;
	}
}
