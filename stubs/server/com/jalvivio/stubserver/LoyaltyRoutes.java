package com.jalvivio.stubserver;

public final class LoyaltyRoutes {

    LoyaltyRoutes(StubServer server) {
    }
}
