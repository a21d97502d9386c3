/*
 * Receives the success or failure of the authentication that AlgSdk.init starts.
 */
package com.gallatro.alglibrary;

public interface AlgSdkInitCallback {
    void onSdkInitSuccess();
    void onSdkInitFail(AlgException e);
}
