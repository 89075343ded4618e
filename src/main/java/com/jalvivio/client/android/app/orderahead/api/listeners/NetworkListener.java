package com.jalvivio.client.android.app.orderahead.api.listeners;

/**
 * Hears the replies of ApiService on the main thread. The tag names the request; the response's
 * toString() is the JSON body.
 */
public interface NetworkListener {

    <T> void onResponse(T response, String tag);

    void onError(Object errorMessage, String tag);
}
