package com.jalvivio.client.android.app.orderahead.api.model;

/**
 * One way to order at a store: a restaurant of one provider ("OlO" or "MM").
 */
public class OrderServiceType {
    String apiProvider;
    Restaurant restaurant;

    public OrderServiceType(String apiProvider, Restaurant restaurant) {
        this.apiProvider = apiProvider;
        this.restaurant = restaurant;
    }
}
