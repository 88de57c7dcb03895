package com.huawei.dfx;

/**
 * Answers the JSON that the automation service sends; the plug-in's caller implements it and hands
 * it to AidlClient.registerJsonCallback.
 */
public interface RegisterCallback {
    /**
     * The returned string goes back to the service as its answer.
     */
    String getJson(String jsonString);
}
