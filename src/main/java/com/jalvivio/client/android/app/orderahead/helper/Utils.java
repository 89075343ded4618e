package com.jalvivio.client.android.app.orderahead.helper;

public class Utils {
}
