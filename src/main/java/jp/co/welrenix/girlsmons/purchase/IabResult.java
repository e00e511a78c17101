package jp.co.welrenix.girlsmons.purchase;

/**
 * The outcome of a billing operation: Play's response code (0 is OK), or one of IabHelper's
 * negative codes.
 */
public class IabResult {
    private final int mResponse;

    public IabResult( int response ) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
