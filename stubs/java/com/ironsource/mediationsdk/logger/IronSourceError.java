package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for the ad SDK's error report.
 */
public class IronSourceError {
    public static final int ERROR_CODE_NO_FILL = 509;
    private final int mErrorCode;
    private final String mErrorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
