package com.jalvivio.client.android.app.orderahead.api.model;

/**
 * Opening hours of a store on one day.
 */
public class StoreHour {
}
