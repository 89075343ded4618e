package com.jalvivio.client.android.app.orderahead.api.json;

import com.jalvivio.client.android.app.orderahead.api.model.OrderServiceType;
import com.jalvivio.client.android.app.orderahead.api.model.Restaurant;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the order service types of a store from its lookups, [OLO reply, MM reply], each
 * {"restaurants": [{"id", "extref"}...], "apiProviderType": "OlO" or "MM"}. A slot may be null.
 */
public class OrderServiceSelectionJSON {

    public static List<OrderServiceType> fromType(JSONArray storeResponse) {
        List<OrderServiceType> types = new ArrayList<>();
        for (int i = 0; i < storeResponse.length(); i++) {
            JSONObject reply = storeResponse.optJSONObject(i);
            JSONArray restaurants = reply == null ? null : reply.optJSONArray("restaurants");
            for (int j = 0; restaurants != null && j < restaurants.length(); j++) {
                JSONObject restaurant = restaurants.optJSONObject(j);
                types.add(new OrderServiceType(reply.optString("apiProviderType"),
                        new Restaurant(restaurant.optString("id"), restaurant.optString("extref"))));
            }
        }
        return types;
    }
}
