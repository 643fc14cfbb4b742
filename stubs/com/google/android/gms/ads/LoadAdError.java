// Stand-in for the Google Mobile Ads SDK, which no registry here serves: why a load failed.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getDomain() {
        return "com.google.android.gms.ads";
    }

    public String getMessage() {
        return message;
    }

    /**
     * Always null in this stub; the SDK's can carry the failed response's info.
     */
    public ResponseInfo getResponseInfo() {
        return null;
    }
}
