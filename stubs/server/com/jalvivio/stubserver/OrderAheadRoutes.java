/*
 * Stand-in for the order-ahead backends that ApiService talks to: OLO under /olo/ (user tokens, baskets,
 * favourite locations, restaurants by store code, basket transfer) and MonkeyMedia under /mm/ (a store by
 * its external store number). In-memory state; every request needs the app's key (?key=).
 */
package com.jalvivio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OrderAheadRoutes {

    /** The key the backend issued to the app (R.string.olo_api_key). */
    static final String APP_KEY = "jalvivio-order-ahead-key";

    /** OLO restaurants by id: {id, extref (the store code), name}. */
    private final Map<String, JsonObject> restaurants = new LinkedHashMap<>();
    /** MonkeyMedia stores by external store number: {id, extref, name}. */
    private final Map<String, JsonObject> mmStores = new HashMap<>();
    /** "provider/providertoken" to auth token. */
    private final Map<String, String> users = new HashMap<>();
    /** auth token to the vendor ids of its favourite locations. */
    private final Map<String, Set<String>> favourites = new HashMap<>();
    /** basket id to vendor id. */
    private final Map<String, String> baskets = new HashMap<>();

    OrderAheadRoutes(StubServer server) {
        // the brand's stores: store code, OLO vendor id, MonkeyMedia external store number, name
        String[][] stores = {{"1001", "101", "MM1001", "Jalvivio Main Street"}, {"1002", "102", "MM1002", "Jalvivio Harbour"},
                {"1003", "103", "MM1003", "Jalvivio Airport"}, {"101", "301", "101", "Downtown"}, {"102", "302", "102", "Harbor"},
                {"201", "303", "201", "Springfield"}};
        for (String[] store : stores) {
            restaurants.put(store[1], restaurant(store[1], store[0], store[3]));
            mmStores.put(store[2], restaurant("5" + store[1], store[2], store[3]));
        }
        server.http.createContext("/olo/", exchange -> handle(exchange, true));
        server.http.createContext("/mm/", exchange -> handle(exchange, false));
    }

    private static JsonObject restaurant(String id, String extRef, String name) {
        JsonObject restaurant = new JsonObject();
        restaurant.addProperty("id", id);
        restaurant.addProperty("extref", extRef);
        restaurant.addProperty("name", name);
        return restaurant;
    }

    private void handle(HttpExchange exchange, boolean olo) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(olo ? 5 : 4);
        String route = exchange.getRequestMethod() + " " + path;
        String body = StubServer.readBody(exchange);
        int status = 200;
        JsonObject reply;
        synchronized (this) {
            try {
                if (!("key=" + APP_KEY).equals(exchange.getRequestURI().getQuery())) {
                    throw new Failure(401, "Invalid API key");
                }
                reply = olo ? olo(route, body) : mm(route);
            } catch (Failure failure) {
                status = failure.status;
                reply = new JsonObject();
                reply.addProperty("message", failure.getMessage());
            }
        }
        StubServer.respond(exchange, status, reply.toString());
    }

    private JsonObject olo(String route, String body) throws Failure {
        Matcher m;
        if (route.equals("POST users/getorcreate")) {
            return getOrCreateUser(json(body));
        } else if ((m = match("(GET|POST|DELETE) users/([^/]*)/favelocations(/[^/]+)?", route)) != null) {
            String authToken = user(m.group(2));
            String vendorId = m.group(3) == null ? null : m.group(3).substring(1);
            if (m.group(1).equals("POST") && vendorId != null) {
                favourites.get(authToken).add(vendor(vendorId));
            } else if (m.group(1).equals("DELETE") && vendorId != null) {
                if (!favourites.get(authToken).remove(vendorId)) {
                    throw new Failure(404, "Not a favourite location");
                }
            } else if (!m.group(1).equals("GET") || vendorId != null) {
                throw new Failure(404, "No such route: " + route);
            }
            return favourites(authToken);
        } else if (route.equals("POST baskets/create")) {
            JsonObject request = json(body);
            if (!text(request, "authtoken").isEmpty()) {
                user(text(request, "authtoken"));
            }
            return basket(vendor(text(request, "vendorid")));
        } else if ((m = match("PUT baskets/([^/]+)/transfer", route)) != null) {
            String vendorId = vendor(text(json(body), "vendorid"));
            if (baskets.remove(m.group(1)) == null) {
                throw new Failure(404, "Basket not found");
            }
            return basket(vendorId);
        } else if ((m = match("GET restaurants/byref/([^/]+)", route)) != null) {
            JsonArray found = new JsonArray();
            for (JsonObject restaurant : restaurants.values()) {
                if (restaurant.get("extref").getAsString().equalsIgnoreCase(m.group(1))) {
                    found.add(restaurant);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("restaurants", found);
            return reply;
        }
        throw new Failure(404, "No such route: " + route);
    }

    /** {"status": true, id, extref, name} or {"status": false, message}. */
    private JsonObject mm(String route) throws Failure {
        Matcher m = match("GET restaurants/byref/([^/]+)", route);
        if (m == null) {
            throw new Failure(404, "No such route: " + route);
        }
        JsonObject store = mmStores.get(m.group(1));
        JsonObject reply = store == null ? new JsonObject() : store.deepCopy();
        reply.addProperty("status", store != null);
        if (store == null) {
            reply.addProperty("message", "Store not found");
        }
        return reply;
    }

    private static Matcher match(String regex, String route) {
        Matcher m = Pattern.compile(regex).matcher(route);
        return m.matches() ? m : null;
    }

    private JsonObject getOrCreateUser(JsonObject request) throws Failure {
        String provider = text(request, "provider");
        String providerToken = text(request, "providertoken");
        if (provider.isEmpty() || providerToken.isEmpty()) {
            throw new Failure(400, "provider and providertoken are required");
        }
        String authToken = users.computeIfAbsent(provider + "/" + providerToken, k -> UUID.randomUUID().toString());
        favourites.putIfAbsent(authToken, new LinkedHashSet<>());
        JsonObject reply = new JsonObject();
        reply.addProperty("authtoken", authToken);
        return reply;
    }

    private JsonObject basket(String vendorId) {
        String id = UUID.randomUUID().toString();
        baskets.put(id, vendorId);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", id);
        reply.addProperty("vendorid", vendorId);
        return reply;
    }

    private JsonObject favourites(String authToken) {
        JsonArray list = new JsonArray();
        for (String vendorId : favourites.get(authToken)) {
            JsonObject favourite = new JsonObject();
            favourite.addProperty("vendorid", vendorId);
            list.add(favourite);
        }
        JsonObject reply = new JsonObject();
        reply.add("favelocations", list);
        return reply;
    }

    private String user(String authToken) throws Failure {
        if (!favourites.containsKey(authToken)) {
            throw new Failure(401, "Invalid auth token");
        }
        return authToken;
    }

    private String vendor(String vendorId) throws Failure {
        if (!restaurants.containsKey(vendorId)) {
            throw new Failure(404, "Vendor not found");
        }
        return vendorId;
    }

    private static JsonObject json(String body) throws Failure {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Failure(400, "A JSON object is required");
        }
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
