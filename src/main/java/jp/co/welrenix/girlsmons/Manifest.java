package jp.co.welrenix.girlsmons;

/**
 * Holds the app-specific permission name string used for C2D messaging.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="jp.co.welrenix.girlsmons.permission.C2D_MESSAGE";
	}
}
