/*
 * Sends order-ahead requests: each public method fixes an HTTP method, a path, an API key, an
 * optional JSON body and a result tag. It passes them to request, which builds the URL and starts
 * one RequestTask. The task makes the call on a worker thread and records whether it failed.
 * onPostExecute then logs failures under this service's tag and passes the result to the listener.
 */
package com.jalvivio.client.android.app.orderahead.api.apiservice;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvivio.client.android.app.orderahead.ApiBase;
import com.jalvivio.client.android.app.orderahead.R;
import com.jalvivio.client.android.app.orderahead.api.listeners.NetworkListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client of the order-ahead backend. Each request runs in an AsyncTask against the base URL
 * of the current ApiProvider (R.string.olo_base_url or R.string.mm_base_url) and reports to the
 * listener on the main thread: onResponse(body, tag), or onError(error body or failure, tag).
 */
public class ApiService {

    /**
     * Applied separately to connecting and to reading, so a request can wait up to 30 s for each.
     */
    private static final int TIMEOUT_MS = 30000;

    Context context;
    NetworkListener listener;
    String tag;

    public ApiService(Context context, NetworkListener listener, String tag) {
        this.context = context;
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * Uses the app's own key; the basket and restaurant calls take the key as an argument instead.
     */
    public void makeGetOrCreateTokenRequest(JSONObject tokenRequest) {
        request("POST", "users/getorcreate", ApiBase.APP_API_KEY, tokenRequest, "user_get_or_create");
    }

    public void makeCreateBasketRequest(String apiKey, String vendorId, String authToken) {
        JSONObject basketRequest = new JSONObject();
        try {
            basketRequest.put("vendorid", vendorId);
            basketRequest.put("authtoken", authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request("POST", "baskets/create", apiKey, basketRequest, "post_create_basket_tag");
    }

    public void getFavoriteLocationStore(String authToken) {
        // Same request as makeListFavoriteStoreRequest; only the tag differs, telling the listener
        // which caller the answer is for.
        request("GET", "users/" + Uri.encode(authToken) + "/favelocations", ApiBase.APP_API_KEY, null, "get_favorite_location_tag");
    }

    public void makeListFavoriteStoreRequest(String authToken) {
        request("GET", "users/" + Uri.encode(authToken) + "/favelocations", ApiBase.APP_API_KEY, null, "get_favorite_store_list_tag");
    }

    public void makeCreateFavoriteStoreRequest(String authToken, String vendorId) {
        request("POST", "users/" + Uri.encode(authToken) + "/favelocations/" + Uri.encode(vendorId), ApiBase.APP_API_KEY, null, "post_create_favorite_store_tag");
    }

    public void deleteFavoriteSelectionRequest(String authToken, String vendorId) {
        request("DELETE", "users/" + Uri.encode(authToken) + "/favelocations/" + Uri.encode(vendorId), ApiBase.APP_API_KEY, null, "delete_favorite_selection_tag");
    }

    public void getRestaurantsWithStoreNumber(String apiKey, String storeNumber) {
        // Uri.encode escapes every character a path needs, '/' included, so a store number stays
        // one segment: "12 A" becomes "12%20A".
        request("GET", "restaurants/byref/" + Uri.encode(storeNumber), apiKey, null, "restaurants_byref");
    }

    public void makeBasketTransferRequest(String basketId, JSONObject transferRequest) {
        request("PUT", "baskets/" + Uri.encode(basketId) + "/transfer", ApiBase.APP_API_KEY, transferRequest, "put_basket_transfer_tag");
    }

    private void request(String method, String path, String apiKey, JSONObject body, String requestTag) {
        // The provider is read when the request is made, so switching it affects later calls, not
        // ones already started.
        int baseUrlId = ApiProvider.getApiCurrentProvider() == ApiProvider.Provider.MM ? R.string.mm_base_url : R.string.olo_base_url;
        // Base URL, then path, then the key as a query parameter: with path "baskets/create" and
        // key k the URL ends in "baskets/create?key=k".
        String url = context.getString(baseUrlId) + path + "?key=" + Uri.encode(apiKey);
        new RequestTask(method, url, body == null ? null : body.toString(), requestTag).execute();
    }

    private final class RequestTask extends AsyncTask<Void, Void, String> {
        final String method;
        final String url;
        final String body;
        final String requestTag;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after it on
         * the main thread.
         */
        boolean failed;

        RequestTask(String method, String url, String body, String requestTag) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.requestTag = requestTag;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("Accept", "application/json");
                if (body != null) {
                    // Only requests with a body send one, as UTF-8 JSON; the GET and DELETE calls
                    // here pass none.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                }
                int status = connection.getResponseCode();
                // Any status outside 200–299 is a failure: 204 succeeds, while 404 and 500 fail.
                failed = status / 100 != 2;
                // Failed responses are read from the error stream, which may be null, and then the
                // text is empty.
                InputStream in = failed ? connection.getErrorStream() : connection.getInputStream();
                String text = in == null ? "" : read(in);
                // A failure with no body still reports something, for example "HTTP 500".
                return failed && text.isEmpty() ? "HTTP " + status : text;
            } catch (IOException e) {
                // Network errors, timeouts included, reach onError as the exception's text.
                failed = true;
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (failed) {
                Log.e(tag, method + " " + url + ": " + result);
                listener.onError(result, requestTag);
            } else {
                listener.onResponse(result, requestTag);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // Closes the stream when done, also when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decodes the collected bytes once, so a UTF-8 character split across two reads is
            // kept whole.
            return out.toString("UTF-8");
        }
    }
}
