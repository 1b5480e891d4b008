/*
 * Two-way outcome of a request: onSuccess with its id and parsed data, or onFail with the error.
 */
package com.quamevio.dair.callBack;

/**
 * Result of a RequestFactory request, delivered on the main thread. reqId tells the requests
 * apart when one callback serves several; data is the parsed response entity.
 */
public interface OnRequestCallback {
    void onSuccess(int reqId, Object data);

    void onFail(Throwable e);
}
