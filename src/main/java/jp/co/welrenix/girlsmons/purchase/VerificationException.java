/*
 * Checked exception carrying an integer code for purchase verification failures, optionally
 * wrapping the underlying cause.
 */
package jp.co.welrenix.girlsmons.purchase;

public class VerificationException extends Exception {

	private static final long serialVersionUID = 8313530438886969644L;

/**
 * Codes are grouped by high byte: 0x01xx for internal, JSON and data errors, 0x02xx for network,
 * connection and server errors.
 */
public static final int INTERNAL_ERROR       = 0x0100;
public static final int JSON_ERROR           = 0x0101;
public static final int DATA_ERROR           = 0x0102;

public static final int NETWORK_ERROR        = 0x0200;
public static final int CONNECTION_ERROR     = 0x0201;
public static final int SERVER_ERROR         = 0x0202;
public static final int SERVER_DATA_ERROR    = 0x0203;

    public VerificationException( int error ) {
        mError = error;
    }

    public VerificationException( int error, Throwable cause ) {
        super(cause);
        mError = error;
    }

    int error() {
        return mError;
    }

    private int mError;
}
