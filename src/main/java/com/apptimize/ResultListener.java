/*
 * Callback contract for a request's outcome: completion, text or byte data, an error with a
 * response code and body, or a thrown exception.
 */
package com.apptimize;

public interface ResultListener {
    void onComplete();
    void onData(String data);
    void onBytes(byte[] bytes);
    void onError(int responseCode, String responseData);
    void onException(Exception e);
}
