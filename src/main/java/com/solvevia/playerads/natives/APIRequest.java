package com.solvevia.playerads.natives;

/**
 * HTTP calls of the native library APIRequest (src/main/c/APIRequest.c), which SHAdsManager loads.
 */
public class APIRequest {

    /**
     * GETs the URL, following redirects, and returns the body; null on failure.
     */
    public static native String getRequest(String url);

    /**
     * POSTs an empty body to the URL, following redirects; the answer is not read.
     */
    public static native void postRequest(String url);
}
