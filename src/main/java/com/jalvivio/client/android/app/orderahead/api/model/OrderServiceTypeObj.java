package com.jalvivio.client.android.app.orderahead.api.model;

/**
 * The chosen order service type, saved as Gson JSON.
 */
public class OrderServiceTypeObj {
    String apiProvider;
    Restaurant restaurant;

    public OrderServiceTypeObj() {
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public String getApiProvider() {
        return apiProvider;
    }
}
