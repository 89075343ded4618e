/* Stand-in for Google Play services' PendingResult (a device service, not here): the stand-in APIs answer
   at once, so the result is ready when made and goes to the callback as soon as it is set. */
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
