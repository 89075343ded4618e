/* Stand-in for Google Play services' Task (a device service, not here): the stand-ins finish their work
   when the task is made, so a task holds its result and hands it to each success listener. */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {

    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    /** The listener runs on the main thread, as with the real Activity-scoped form. */
    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
