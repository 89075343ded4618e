/*
 * Turns a create-basket reply object into a CreateBasket holding its id and vendor id.
 */
package com.jalvivio.client.android.app.orderahead.api.json;

import com.jalvivio.client.android.app.orderahead.api.model.CreateBasket;

import org.json.JSONObject;

/**
 * Reads a basket reply: {"id": ..., "vendorid": ...}.
 */
public class CreateBasketJSON {

    public static CreateBasket fromJSON(JSONObject basket) {
        // A missing key gives an empty string from optString, not null.
        return new CreateBasket(basket.optString("id"), basket.optString("vendorid"));
    }
}
