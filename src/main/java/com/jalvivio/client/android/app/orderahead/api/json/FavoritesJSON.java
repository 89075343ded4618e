/*
 * Turns one favourite-location JSON element into a Favorites holding its vendor id.
 */
package com.jalvivio.client.android.app.orderahead.api.json;

import com.jalvivio.client.android.app.orderahead.api.model.Favorites;

import org.json.JSONObject;

/**
 * Reads one element of "favelocations": {"vendorid": ...}.
 */
public class FavoritesJSON {

    public static Favorites fromJSON(JSONObject favorite) {
        // A missing "vendorid" gives an empty string from optString, not null.
        return new Favorites(favorite.optString("vendorid"));
    }
}
