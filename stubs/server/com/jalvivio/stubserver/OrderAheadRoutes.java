package com.jalvivio.stubserver;

public final class OrderAheadRoutes {

    OrderAheadRoutes(StubServer server) {
    }
}
