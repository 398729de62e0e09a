package com.velnelor.winworksshared.custom_shared;

/**
 * Receives the outcome of an HttpsAsyncComm on the UI thread.
 */
public interface IHttpsCommDelegate {
    void finishedComm(HttpsAsyncComm asyncComm);

    void commFailed(HttpsAsyncComm asyncComm, String errorMessage);
}
