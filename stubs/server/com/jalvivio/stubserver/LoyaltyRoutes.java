/*
 * Stand-in for the loyalty backend that com.jalvivio.client.android.api.JalvivioAPI talks to, under /loyalty/:
 * guests with cards, password and external-account sign-in with account status, OAuth-style tokens, scopes,
 * auth grants and SSO clients, balances, profile, messages and surveys, check-ins with a short code and an
 * expiry, stores with coordinates and group codes, regions for geofences, verification mail. State is in memory.
 */
package com.jalvivio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Every route runs while holding this object's lock, and so do the public setup methods, so tests
 * may add guests, stores, regions or links between or during requests without racing a handler.
 */
public final class LoyaltyRoutes {

    /** The scope of a guest's own sign-in. */
    public static final String FULL_SCOPE = "account_read account_write user_read user_write";
    /**
     * An access token lasts 3,600,000 ms (one hour), sent as expires_in 3600 seconds; an
     * authorization grant lasts 300,000 ms (five minutes). Refresh tokens get no limit.
     */
    static final long ACCESS_TOKEN_MILLIS = 3600_000L, GRANT_MILLIS = 300_000L;

    /**
     * One guest, found by card number, username or external link; the public fields let tests set
     * up or inspect a guest directly.
     */
    public static final class Account {
        public final String cardNumber;
        public String username, password, firstName, lastName, email, mobilePhone;
        /**
         * Routes only ever clear emailVerified (saveProfile, when the address changes); tests set
         * it directly.
         */
        public boolean emailVerified;
        /** ACTIVE, SUSPENDED or TERMINATED. */
        public String status = "ACTIVE";
        /** Points by wallet code. */
        public final Map<Integer, BigDecimal> balances = new TreeMap<>();
        /**
         * Inbox in order of adding, oldest first; GET guest/messages reverses it and survey takes
         * the first matching entry.
         */
        final List<JsonObject> messages = new ArrayList<>();
        /**
         * The short check-in code and its expiry in millis on now()'s clock; regionToken is made
         * on the first GET guest/regions and then reused.
         */
        String checkInCode, regionToken;
        long checkInExpires;

        Account(String cardNumber) {
            this.cardNumber = cardNumber;
        }
    }

    /**
     * A store as nearby, regions and stores/state report it; code is its key in the stores map.
     */
    public static final class Store {
        public final String code, name;
        public final double latitude, longitude;
        /** The geofence radius in metres; 0: no region. */
        public long radius;
        /**
         * nearby and stores/state keep only stores holding the requested groupCode.
         */
        public final Set<String> groupCodes = new HashSet<>();
        /**
         * Country defaults to US; the other address fields and the hours are filled in by
         * addStore.
         */
        public String address1, city, country = "US", postalCode, phone, hoursOfOperation, externalStoreNumber;

        Store(String code, String name, double latitude, double longitude) {
            this.code = code;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * One record shape for access tokens, refresh tokens and authorization grants; clientId null
     * marks the guest's own session, and expires is compared with now().
     */
    private static final class Token {
        final Account account;
        final String clientId, scope;
        final long expires;

        Token(Account account, String clientId, String scope, long expires) {
            this.account = account;
            this.clientId = clientId;
            this.scope = scope;
            this.expires = expires;
        }
    }

    /**
     * Carries an HTTP status and a JSON body with errorCode and message to the exchange handler;
     * callers may add fields to body before throwing.
     */
    private static final class Refusal extends Exception {
        final int status;
        final JsonObject body = new JsonObject();

        Refusal(int status, String errorCode, String message) {
            super(message);
            this.status = status;
            body.addProperty("errorCode", errorCode);
            body.addProperty("message", message);
        }
    }

    /** Minutes a check-in code stays live. */
    public long checkInMinutes = 15;
    /** Whether a refused check-in tells the live code's expiry (a server may leave it out). */
    public boolean refusalTellsExpiry = true;
    /** Added to the server's clock (to pass expiries). */
    public long clockOffsetMillis;
    /** Addresses that verification mail went to, oldest first. */
    public final List<String> sentEmails = new ArrayList<>();

    /**
     * Kept in creation order; sign-in, enroll and profile checks scan it front to back, so the
     * first matching username wins.
     */
    private final List<Account> accounts = new ArrayList<>();
    /**
     * Insertion order: regions lists stores in the order added, and nearby keeps that order among
     * stores at equal distance because List.sort is stable.
     */
    private final Map<String, Store> stores = new LinkedHashMap<>();
    /**
     * Client id to a pair: index 0 the secret, index 1 the required redirect URI or null.
     */
    private final Map<String, String[]> clients = new HashMap<>();
    private final Map<String, JsonObject> surveys = new HashMap<>();
    /**
     * Key is integration + "/" + account code, value the linked guest; filled by sign-in with both
     * methods, by guest/externalAccounts and by linkExternalAccount.
     */
    private final Map<String, Account> externalLinks = new HashMap<>();
    /**
     * Each maps a token string to its Token. Expired access tokens stay but fail bearer's expiry
     * check; a grant is removed when redeemed; refresh tokens are never removed.
     */
    private final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>(), grants = new HashMap<>();
    /**
     * Shared by token strings and check-in codes.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * The first account gets card 6000000000000001, the next 6000000000000002; message codes count
     * from 1 across all guests.
     */
    private long nextCard = 6000_0000_0000_0001L, nextMessage = 1;

    /**
     * Field initializers, including those declared further down such as profiles, storeStates and
     * ownRegions, run before this body, so seed and placeStore find their maps ready.
     */
    LoyaltyRoutes(StubServer server) {
        // Catch-all for /loyalty/; the server hands a request to the context with the longest
        // matching path prefix, so the paths registered through serve below take precedence over
        // this one.
        server.http.createContext("/loyalty/", exchange -> {
            try {
                JsonObject reply;
                int status = 200;
                try {
                    // route parses the request and changes state inside this lock, so requests are
                    // handled one at a time.
                    synchronized (this) {
                        reply = route(exchange);
                    }
                } catch (Refusal refusal) {
                    status = refusal.status;
                    reply = refusal.body;
                }
                StubServer.respond(exchange, status, reply.toString());
            } catch (RuntimeException | IOException e) {
                // A RuntimeException from route, such as a malformed JSON body or a field that is
                // not a plain value, or an IOException, becomes a 500 with the exception text as
                // message.
                StubServer.respond(exchange, 500, "{\"errorCode\":\"server_error\",\"message\":\"" + e + "\"}");
            }
        });
        seed();
        serve(server, "guest/enroll", this::enroll);
        // the account screen's routes: the guest's whole profile, and the stores of a state; the seeded stores' state
        serve(server, "guest/profile", this::profile);
        serve(server, "stores/state", this::storesInState);
        // All three seeded stores lie in MA, so GET stores/state?state=MA lists them by name:
        // Downtown, Harbor, Springfield.
        placeStore("101", "MA");
        placeStore("102", "MA");
        placeStore("201", "MA");
    }

    /** A sample of the brand: one guest, three stores, an SSO and an OLO client, a survey offered to the guest. */
    private void seed() {
        // The seeded guest gets card 6000000000000001, being the first account made, and 120
        // points in wallet 1.
        Account guest = addAccount("guest@jalvivio.local", "jalvivio");
        guest.firstName = "Jo";
        guest.lastName = "Guest";
        guest.balances.put(1, new BigDecimal("120"));
        // the same stores as the order-ahead stand-in's, under their store codes and external store numbers
        for (Store store : new Store[] {addStore("101", "Downtown", 42.3601, -71.0589, 150, "JALV"),
                addStore("102", "Harbor", 42.3550, -71.0500, 150, "JALV"),
                addStore("201", "Springfield", 42.1015, -72.5898, 150, "JALV")}) {
            // The external store number equals the store code, e.g. 101.
            store.externalStoreNumber = store.code;
        }
        // None of these clients has a redirect URI, so authorization_code checks only the client
        // and the grant.
        addClient("jalvivio-sso", "sso-secret", null);
        addClient("jalvivio-olo", "olo-secret", null);
        addClient("rewards-partner", "rewards-partner-secret", null);
        // Start is 86,400,000 ms, one day, before the real clock rather than now(), so
        // clockOffsetMillis does not move it.
        addSurvey("S1", "How was your visit?", "Tell us about your last visit.", System.currentTimeMillis() - 86_400_000L);
        offerSurvey(guest, "S1");
    }

    public synchronized Account addAccount(String username, String password) {
        // Card numbers come from nextCard in order; usernames are not checked for duplicates here,
        // so enroll checks first.
        Account account = new Account(String.valueOf(nextCard++));
        account.username = username;
        account.password = password;
        // Only a username with an @ doubles as the email; addAccount("jo", "pw") leaves email
        // null, and POST guest/verificationEmail then refuses with 400.
        account.email = username != null && username.contains("@") ? username : null;
        accounts.add(account);
        return account;
    }

    public synchronized Store addStore(String code, String name, double latitude, double longitude, long radius, String... groupCodes) {
        // Address and phone derive from code and name: code 101, name Downtown gives 101 Main
        // Street, city Downtown, phone 555-0101. A second store with the same code replaces the
        // first.
        Store store = new Store(code, name, latitude, longitude);
        store.radius = radius;
        store.groupCodes.addAll(Arrays.asList(groupCodes));
        store.address1 = code + " Main Street";
        store.city = name;
        store.postalCode = "02101";
        store.phone = "555-0" + code;
        store.hoursOfOperation = "8.00am-10.00pm,8.00am-10.00pm,8.00am-10.00pm,8.00am-10.00pm,8.00am-11.00pm,9.00am-11.00pm,9.00am-9.00pm";
        stores.put(code, store);
        return store;
    }

    /** An app that may ask for grants and tokens on a guest's behalf; redirectUri null: none required. */
    public synchronized void addClient(String clientId, String secret, String redirectUri) {
        // A second call with the same id replaces the secret and redirect URI.
        clients.put(clientId, new String[] {secret, redirectUri});
    }

    public synchronized void addSurvey(String code, String title, String description, long startMillis) {
        JsonObject survey = new JsonObject();
        survey.addProperty("title", title);
        survey.addProperty("description", description);
        // Local time with milliseconds and no zone.
        survey.addProperty("startDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date(startMillis)));
        surveys.put(code, survey);
    }

    /** Puts a survey message in the guest's inbox; the survey counts as offered from now. */
    public synchronized void offerSurvey(Account account, String surveyCode) {
        addMessage(account, "SURVEY_CODE", surveyCode);
    }

    /** Puts a message of the given context in the guest's inbox, sent now. */
    public synchronized void addMessage(Account account, String contextType, String contextCode) {
        JsonObject message = new JsonObject();
        // Codes come from the shared counter, so they rise across all guests and stay unique.
        message.addProperty("code", nextMessage++);
        message.addProperty("contextType", contextType);
        message.addProperty("contextCode", contextCode);
        // Sent time is millis on now()'s clock, so clockOffsetMillis shifts it; survey formats it
        // as optedInDateTime.
        message.addProperty("sent", now());
        account.messages.add(message);
    }

    /**
     * Names are kept raw and values URL-decoded as UTF-8; a name without = maps to an empty
     * string, and a repeated name keeps its last value.
     */
    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = StubServer.readBody(exchange);
        // An empty body reads as an empty object, so GET routes get {}; a body that is not a JSON
        // object throws, and the handler answers 500.
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    long now() {
        // Every expiry (tokens, grants, check-ins) and every message's sent time uses this clock;
        // setting clockOffsetMillis to 3,600,000 makes a token issued just before fail bearer's
        // expiry check.
        return System.currentTimeMillis() + clockOffsetMillis;
    }

    private JsonObject route(HttpExchange exchange) throws IOException, Refusal {
        // getPath is already decoded; a request to /loyalty/guest/account gives guest/account.
        String path = exchange.getRequestURI().getPath().substring("/loyalty/".length());
        Map<String, String> query = query(exchange);
        // The body is read for every method, before the route is known.
        JsonObject body = body(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Routes key on method and path together, e.g. "GET guest/account"; the right path with
        // another method falls to the default 404.
        switch (exchange.getRequestMethod() + " " + path) {
            case "POST oauth/token":
                return token(body);
            case "POST oauth/authorize":
                return authorize(bearer(auth, "account_read"), body);
            case "GET guest/account":
                return account(bearer(auth, "account_read").account);
            case "GET guest/user":
                return user(owner(bearer(auth, "user_read"), query.get("username")));
            case "POST guest/externalAccounts":
                return externalAccounts(bearer(auth, "user_write").account, body);
            case "GET guest/messages": {
                JsonObject reply = new JsonObject();
                JsonArray messages = new JsonArray();
                // addMessage appends, so the inbox holds oldest first, and the loop below turns it
                // around.
                List<JsonObject> inbox = owner(bearer(auth, "user_read"), query.get("username")).messages;
                for (int i = inbox.size() - 1; i >= 0; i--) { // newest first
                    messages.add(inbox.get(i));
                }
                reply.add("messages", messages);
                return reply;
            }
            case "GET guest/survey":
                return survey(bearer(auth, "account_read").account, query.get("code"));
            case "POST guest/verificationEmail": {
                // Here the username comes from the body, not the query; the address is recorded in
                // sentEmails and emailVerified is left unchanged.
                Account account = owner(bearer(auth, "user_read"), string(body, "username"));
                if (account.email == null) {
                    throw new Refusal(400, "invalid_request", "The account has no email address");
                }
                sentEmails.add(account.email);
                JsonObject reply = new JsonObject();
                reply.addProperty("email", account.email);
                return reply;
            }
            case "POST guest/checkin":
                return checkIn(bearer(auth, "account_write").account, string(body, "storeCode"));
            case "GET stores/nearby":
                // nearby needs no token.
                return nearby(query);
            case "GET guest/regions":
                return regions(bearer(auth, "account_read").account);
            default:
                throw new Refusal(404, "not_found", "No such route: " + path);
        }
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        // Absent, JSON null and empty string all give null, so every required-field check treats
        // "" like a missing key; a number comes back as its text.
        return value == null || value.isJsonNull() || value.getAsString().isEmpty() ? null : value.getAsString();
    }

    private Token bearer(String authorization, String scope) throws Refusal {
        // The header with a leading "Bearer " stripped is looked up; a bare token without the
        // prefix is looked up unchanged and works too.
        Token token = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        // An unknown and an expired token give the same 401; a token expiring exactly at now()
        // counts as expired.
        if (token == null || token.expires <= now()) {
            throw new Refusal(401, "invalid_token", "The access token is unknown or has expired");
        }
        // Scope words must match exactly: a FULL_SCOPE token passes for user_read, while one
        // holding only "account_read user_read" gets 403 for user_write.
        if (!Arrays.asList(token.scope.split(" ")).contains(scope)) {
            throw new Refusal(403, "insufficient_scope", "The access token lacks scope " + scope);
        }
        return token;
    }

    /** The token's guest, who must be the one named. */
    private static Account owner(Token token, String username) throws Refusal {
        // Usernames compare ignoring case; a missing username is refused like a different one.
        if (username == null || !username.equalsIgnoreCase(token.account.username)) {
            throw new Refusal(403, "forbidden", "Not the signed-in guest: " + username);
        }
        return token.account;
    }

    private String[] client(JsonObject body) throws Refusal {
        // A missing client_id looks up null, finds nothing and gets the same 401 as a wrong
        // secret.
        String[] client = clients.get(string(body, "client_id"));
        if (client == null || !client[0].equals(string(body, "client_secret"))) {
            throw new Refusal(401, "invalid_client", "Unknown client or wrong secret");
        }
        return client;
    }

    private JsonObject token(JsonObject body) throws Refusal {
        String cardTemplate = string(body, "card_template_code");
        // The card template is checked before the grant type, so a bad one is refused on every
        // grant even with valid credentials; an absent template skips the check.
        if (cardTemplate != null && !cardTemplates.contains(cardTemplate)) {
            throw new Refusal(400, "invalid_request", "Unknown card template " + cardTemplate);
        }
        // String.valueOf turns a missing grant_type into "null", which matches no branch and ends
        // in the unknown grant type 400.
        String grantType = String.valueOf(string(body, "grant_type"));
        if (grantType.equals("guest")) {
            return session(authenticate(body));
        }
        if (grantType.equals("refresh_token")) {
            // Refresh tokens never expire and are not consumed, so the same one can be sent again
            // after each refresh.
            Token refresh = refreshTokens.get(string(body, "refresh_token"));
            if (refresh == null) {
                throw new Refusal(401, "invalid_token", "The refresh token is unknown or revoked");
            }
            // A refresh token from the guest's own session, sent without client_id, starts a new
            // full session through session, which checks the account status again.
            if (string(body, "client_id") == null && refresh.clientId == null) {
                return session(refresh.account);
            }
            // Otherwise the client must authenticate; a client's refresh token sent without
            // client_id fails here with 401.
            client(body);
            String scope = string(body, "scope");
            // The requested scope must be given and a subset of the refresh token's: from
            // FULL_SCOPE, "account_read user_read" passes and "account_read admin" gets 403.
            if (scope == null || !Arrays.asList(refresh.scope.split(" ")).containsAll(Arrays.asList(scope.split(" ")))) {
                throw new Refusal(403, "insufficient_scope", "Scope beyond the guest's: " + scope);
            }
            String username = string(body, "username"), card = string(body, "printed_card_number");
            // The optional username and printed_card_number must, when given, name the refresh
            // token's own guest; the username ignores case, the card number must match exactly.
            if ((username != null && !username.equalsIgnoreCase(refresh.account.username))
                    || (card != null && !card.equals(refresh.account.cardNumber))) {
                throw new Refusal(400, "authentication.invalid_inputs", "The fields name another guest");
            }
            // The reply comes from issue directly, so it carries the narrower scope and no result
            // or accountStatus field.
            return issue(refresh.account, string(body, "client_id"), scope);
        }
        if (grantType.equals("authorization_code")) {
            String[] client = client(body);
            // The grant is removed before any check, so it is single-use even when this request is
            // then refused, e.g. for a wrong redirect URI.
            Token grant = grants.remove(String.valueOf(string(body, "code")));
            // The grant must be live and issued to the same client_id that now redeems it.
            if (grant == null || grant.expires <= now() || !grant.clientId.equals(string(body, "client_id"))) {
                throw new Refusal(400, "invalid_grant", "The authorization grant is unknown, used or expired");
            }
            // Only a client registered with a redirect URI must send exactly that one; with null,
            // any value or none passes.
            if (client[1] != null && !client[1].equals(string(body, "redirect_uri"))) {
                throw new Refusal(400, "invalid_grant", "The redirect URI is not the client's");
            }
            // The tokens get the grant's scope, account_read user_read; no scope from the body is
            // read on this branch.
            return issue(grant.account, grant.clientId, grant.scope);
        }
        throw new Refusal(400, "invalid_request", "Unknown grant type " + grantType);
    }

    /** The guest that the password or the external account names; both given: the account gets linked too. */
    private Account authenticate(JsonObject body) throws Refusal {
        // Password sign-in wins whenever a username is given, and the external fields then only
        // add a link; without a username the external pair is looked up.
        String username = string(body, "username"), integration = string(body, "external_identifier");
        String accountCode = string(body, "external_account_code"), accessToken = string(body, "external_access_token");
        boolean external = integration != null && accountCode != null && accessToken != null;
        if (username != null) {
            // A username without a password names password as the one missing field.
            if (string(body, "password") == null) {
                throw insufficient(Arrays.asList("password"));
            }
            for (Account account : accounts) {
                // The username matches ignoring case and the password exactly; the first account
                // in creation order matching both is used.
                if (username.equalsIgnoreCase(account.username) && account.password.equals(string(body, "password"))) {
                    if (external) {
                        // putIfAbsent keeps an existing link, so an external account already
                        // linked stays with its guest.
                        externalLinks.putIfAbsent(integration + "/" + accountCode, account);
                    }
                    return account;
                }
            }
            throw new Refusal(401, "authentication.invalid_inputs", "Wrong username or password");
        }
        if (integration != null && accountCode != null) {
            // The external access token must be present; any non-empty value is accepted.
            if (accessToken == null) {
                throw insufficient(Arrays.asList("externalAccessToken"));
            }
            // An unlinked external account gives 404 authentication.no_matching_guests, which a
            // client can tell apart from a wrong password's 401.
            Account account = externalLinks.get(integration + "/" + accountCode);
            if (account == null) {
                throw new Refusal(404, "authentication.no_matching_guests", "No guest has this " + integration + " account");
            }
            return account;
        }
        // With neither method complete, the refusal lists both field sets a client could send.
        throw insufficient(Arrays.asList("username", "password"),
                Arrays.asList("externalIdentifier", "externalAccountCode", "externalAccessToken"));
    }

    @SafeVarargs
    private static Refusal insufficient(List<String>... methods) {
        // The body gets authenticationMethods, one object per method, e.g. for a bare username
        // [{"requiredFields":["password"]}], beside errorCode and message.
        Refusal refusal = new Refusal(400, "authentication.insufficient_info", "More fields are needed to sign in");
        JsonArray array = new JsonArray();
        for (List<String> fields : methods) {
            JsonObject method = new JsonObject();
            JsonArray required = new JsonArray();
            fields.forEach(required::add);
            method.add("requiredFields", required);
            array.add(method);
        }
        refusal.body.add("authenticationMethods", array);
        return refusal;
    }

    /** A guest's own session: refused unless the account is active; the reply tells the account status. */
    private JsonObject session(Account account) throws Refusal {
        // Any status other than ACTIVE, e.g. SUSPENDED, gives 403 with message "The account is
        // suspended", result INVALID_STATUS and the status itself, and no tokens are made.
        if (!account.status.equals("ACTIVE")) {
            Refusal refusal = new Refusal(403, "authentication.invalid_status", "The account is " + account.status.toLowerCase());
            refusal.body.addProperty("result", "INVALID_STATUS");
            refusal.body.addProperty("accountStatus", account.status);
            throw refusal;
        }
        // A guest's own session always has clientId null and FULL_SCOPE, which the refresh
        // branch's check for a missing client_id relies on.
        JsonObject reply = issue(account, null, FULL_SCOPE);
        reply.addProperty("result", "SUCCESS");
        reply.addProperty("accountStatus", account.status);
        return reply;
    }

    private JsonObject issue(Account account, String clientId, String scope) {
        // Each call stores a new access token and a new refresh token for the same account, client
        // and scope; earlier tokens stay valid.
        String access = newToken();
        accessTokens.put(access, new Token(account, clientId, scope, now() + ACCESS_TOKEN_MILLIS));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        // expires_in is in seconds: 3,600,000 ms gives 3600.
        reply.addProperty("expires_in", ACCESS_TOKEN_MILLIS / 1000);
        reply.addProperty("scope", scope);
        reply.addProperty("username", account.username);
        reply.addProperty("printedCardNumber", account.cardNumber);
        String refresh = newToken();
        // Long.MAX_VALUE as expiry: the refresh token never expires.
        refreshTokens.put(refresh, new Token(account, clientId, scope, Long.MAX_VALUE));
        reply.addProperty("refresh_token", refresh);
        return reply;
    }

    private String newToken() {
        // 128 random bits written in base 36, at most 25 characters; leading zero digits are
        // dropped, so lengths vary.
        return new BigInteger(128, random).toString(36);
    }

    private JsonObject authorize(Token token, JsonObject body) throws Refusal {
        // The client's credentials are checked, but the grant's scope is fixed to account_read
        // user_read, whatever the bearer token or the request holds.
        client(body);
        String code = newToken();
        // The grant can be redeemed for GRANT_MILLIS on now()'s clock, and only by this client_id.
        grants.put(code, new Token(token.account, string(body, "client_id"), "account_read user_read", now() + GRANT_MILLIS));
        JsonObject reply = new JsonObject();
        reply.addProperty("authorizationGrant", code);
        return reply;
    }

    private static JsonObject account(Account account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("username", account.username);
        // registered follows only from having a username.
        reply.addProperty("registered", account.username != null);
        reply.addProperty("printedCardNumber", account.cardNumber);
        JsonArray balances = new JsonArray();
        // The TreeMap gives balances in ascending wallet code; toPlainString avoids exponent form,
        // so new BigDecimal("1E+2") goes out as "100".
        account.balances.forEach((wallet, points) -> {
            JsonObject balance = new JsonObject();
            balance.addProperty("walletCode", wallet);
            balance.addProperty("balance", points.toPlainString());
            balances.add(balance);
        });
        reply.add("pointBalances", balances);
        return reply;
    }

    private static JsonObject user(Account account) {
        JsonObject fields = new JsonObject();
        fields.addProperty("username", account.username);
        fields.addProperty("firstName", account.firstName);
        fields.addProperty("lastName", account.lastName);
        fields.addProperty("email", account.email);
        fields.addProperty("mobilePhone", account.mobilePhone);
        fields.addProperty("emailVerified", account.emailVerified);
        JsonObject reply = new JsonObject();
        reply.add("fields", fields);
        return reply;
    }

    private JsonObject externalAccounts(Account account, JsonObject body) throws Refusal {
        // The action must be add or remove; a missing one becomes "null" and is refused.
        String action = String.valueOf(string(body, "action"));
        if (!action.equals("add") && !action.equals("remove")) {
            throw new Refusal(400, "authentication.invalid_inputs", "Unknown action " + action);
        }
        // Entries are applied one by one, so when an add is refused with 409, entries earlier in
        // the array stay linked.
        for (JsonElement element : body.getAsJsonArray("accounts")) {
            String key = string(element.getAsJsonObject(), "integration") + "/" + string(element.getAsJsonObject(), "accountCode");
            Account linked = externalLinks.get(key);
            // Adding an account already linked to this same guest is allowed and changes nothing.
            if (action.equals("add") && linked != null && linked != account) {
                throw new Refusal(409, "external_account.linked", "That account is linked to another guest");
            }
            if (action.equals("add")) {
                externalLinks.put(key, account);
            } else if (linked == account) {
                externalLinks.remove(key);
            }
        }
        // Success is an empty object.
        return new JsonObject();
    }

    /** A survey offered to the guest: opted in when its message was sent. */
    private JsonObject survey(Account account, String code) throws Refusal {
        // Only surveys offered to the guest by a message can be read; the first matching message,
        // the oldest, gives the opt-in time.
        for (JsonObject message : account.messages) {
            if ("SURVEY_CODE".equals(message.get("contextType").getAsString()) && message.get("contextCode").getAsString().equals(code)) {
                // deepCopy keeps optedInDateTime out of the stored survey that all guests share.
                JsonObject reply = surveys.get(code).deepCopy();
                // The message's sent millis in the server's default time zone, with the zone name.
                reply.addProperty("optedInDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(message.get("sent").getAsLong())));
                return reply;
            }
        }
        throw new Refusal(404, "not_found", "No survey " + code + " for this guest");
    }

    /** One live code per guest: a check-in while it lasts is refused with that code and its expiry. */
    private JsonObject checkIn(Account account, String storeCode) throws Refusal {
        // A missing storeCode checks in without a store; a given one must exist.
        if (storeCode != null && !stores.containsKey(storeCode)) {
            throw new Refusal(404, "not_found", "Unknown store " + storeCode);
        }
        // A live code is refused with 409 and repeated in the body; expiration is added only while
        // refusalTellsExpiry is set.
        if (account.checkInCode != null && account.checkInExpires > now()) {
            Refusal refusal = new Refusal(409, "checkin.already_checked_in", "Already checked in");
            refusal.body.addProperty("shortCardNumber", account.checkInCode);
            if (refusalTellsExpiry) {
                refusal.body.addProperty("expiration", account.checkInExpires);
            }
            throw refusal;
        }
        // Collects the codes of every guest still live, so two guests never hold the same code at
        // once; expired codes may be reused.
        Set<String> live = new HashSet<>();
        for (Account other : accounts) {
            if (other.checkInExpires > now()) {
                live.add(other.checkInCode);
            }
        }
        // Six digits, zero-padded: a draw of 4217 gives 004217; redrawn while another guest's live
        // code is the same.
        do {
            account.checkInCode = String.format("%06d", random.nextInt(1_000_000));
        } while (live.contains(account.checkInCode));
        // With the default 15 minutes the code lasts 900,000 ms; expiration is epoch millis on
        // now()'s clock.
        account.checkInExpires = now() + checkInMinutes * 60_000L;
        JsonObject reply = new JsonObject();
        reply.addProperty("shortCardNumber", account.checkInCode);
        reply.addProperty("expiration", account.checkInExpires);
        // The same expiry as text with a numeric zone offset.
        reply.addProperty("expirationTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(new Date(account.checkInExpires)));
        reply.addProperty("printedCardNumber", account.cardNumber);
        return reply;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        // Haversine on a sphere of radius 6,371,000 m; e.g. the seeded Downtown and Harbor stores
        // come out about 925 m apart, inside a 1000 m search.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(a));
    }

    /** Stores within the distance (metres) of the point, of the group when one is given, nearest first. */
    private JsonObject nearby(Map<String, String> query) throws Refusal {
        double latitude, longitude, within;
        try {
            // A missing parameter makes parseDouble throw NullPointerException and a non-number
            // NumberFormatException; both become this 400.
            latitude = Double.parseDouble(query.get("latitude"));
            longitude = Double.parseDouble(query.get("longitude"));
            within = Double.parseDouble(query.get("distance"));
        } catch (RuntimeException e) {
            throw new Refusal(400, "invalid_request", "latitude, longitude and distance are needed");
        }
        String group = query.get("groupCode");
        List<Store> found = new ArrayList<>();
        for (Store store : stores.values()) {
            // The distance limit is inclusive; an empty groupCode means no group filter.
            if (distance(latitude, longitude, store.latitude, store.longitude) <= within
                    && (group == null || group.isEmpty() || store.groupCodes.contains(group))) {
                found.add(store);
            }
        }
        // Nearest first; stores at equal distance keep the stores map's insertion order.
        found.sort(Comparator.comparingDouble(store -> distance(latitude, longitude, store.latitude, store.longitude)));
        // An absent max means no limit; max 1 returns only the nearest store.
        int max = query.containsKey("max") ? Integer.parseInt(query.get("max")) : Integer.MAX_VALUE;
        JsonArray array = new JsonArray();
        for (Store store : found) {
            if (array.size() == max) {
                break;
            }
            JsonObject json = new JsonObject();
            json.addProperty("code", store.code);
            json.addProperty("name", store.name);
            json.addProperty("latitude", store.latitude);
            json.addProperty("longitude", store.longitude);
            json.addProperty("hoursOfOperation", store.hoursOfOperation);
            // addStore leaves externalStoreNumber unset, so only stores given one, such as the
            // seeded ones, send it.
            json.addProperty("externalStoreNumber", store.externalStoreNumber);
            JsonObject address = new JsonObject();
            address.addProperty("address1", store.address1);
            address.addProperty("city", store.city);
            address.addProperty("country", store.country);
            address.addProperty("postalCode", store.postalCode);
            address.addProperty("phone", store.phone);
            json.add("address", address);
            array.add(json);
        }
        JsonObject reply = new JsonObject();
        reply.add("stores", array);
        return reply;
    }

    /** A circle for each store with a radius, and the guest's token for reporting region events. */
    private JsonObject regions(Account account) {
        // The region token is made on the first call and returned unchanged on every later call
        // for this guest.
        if (account.regionToken == null) {
            account.regionToken = newToken();
        }
        JsonArray array = new JsonArray();
        for (Store store : stores.values()) {
            // Stores with radius 0 get no region.
            if (store.radius > 0) {
                JsonObject region = new JsonObject();
                region.addProperty("storeCode", store.code);
                region.addProperty("radius", store.radius);
                JsonObject coordinates = new JsonObject();
                coordinates.addProperty("latitude", store.latitude);
                coordinates.addProperty("longitude", store.longitude);
                region.add("coordinates", coordinates);
                array.add(region);
            }
        }
        JsonObject reply = new JsonObject();
        // Regions added for this guest through addRegion follow the stores' ones, in the order
        // added.
        array.addAll(ownRegions.getOrDefault(account, new JsonArray()));
        reply.add("geoRegions", array);
        reply.addProperty("regionEventAccessToken", account.regionToken);
        return reply;
    }

    /**
     * Extra regions per guest, filled only by addRegion.
     */
    private final Map<Account, JsonArray> ownRegions = new HashMap<>();

    /** A region sent to this guest only, after the stores' regions, as given: storeCode null: none. */
    public synchronized void addRegion(Account account, String storeCode, double latitude, double longitude, long radius) {
        JsonObject region = new JsonObject();
        // storeCode is left out of the JSON when null rather than sent as null.
        if (storeCode != null) {
            region.addProperty("storeCode", storeCode);
        }
        region.addProperty("radius", radius);
        JsonObject coordinates = new JsonObject();
        coordinates.addProperty("latitude", latitude);
        coordinates.addProperty("longitude", longitude);
        region.add("coordinates", coordinates);
        ownRegions.computeIfAbsent(account, a -> new JsonArray()).add(region);
    }

    /** Favourite store codes chosen at sign-up, by card number. */
    public final Map<String, String> favoriteStores = new HashMap<>();

    /**
     * POST guest/enroll: a new guest with a card; firstName, lastName, email (the username) and password are
     * required, an email that an account already has as username or email is refused, the favourite store must exist.
     */
    private JsonObject enroll(String method, Map<String, String> query, JsonObject body, String authorization) throws Refusal {
        // The context receives every method; only POST enrolls, the rest get 404 like an unknown
        // route.
        if (!method.equals("POST")) {
            throw new Refusal(404, "not_found", "No such route: guest/enroll");
        }
        // Required fields are checked in this order, so a body missing both names reports
        // firstName; string treats an empty string as missing.
        for (String field : new String[] {"firstName", "lastName", "email", "password"}) {
            if (string(body, field) == null) {
                throw new Refusal(400, "enroll.missing_field", field + " is required");
            }
        }
        String email = string(body, "email"), store = string(body, "favoriteStoreCode");
        // The email is compared, ignoring case, with each account's username and email, so it can
        // duplicate neither.
        for (Account account : accounts) {
            if (email.equalsIgnoreCase(account.username) || email.equalsIgnoreCase(account.email)) {
                throw new Refusal(409, "enroll.already_exists", "An account with this email already exists");
            }
        }
        // The favourite store is checked after the duplicate check, so a taken email with an
        // unknown store gets 409.
        if (store != null && !stores.containsKey(store)) {
            throw new Refusal(404, "not_found", "Unknown store " + store);
        }
        // The email becomes the username; addAccount copies it to email only when it contains an
        // @.
        Account account = addAccount(email, string(body, "password"));
        account.firstName = string(body, "firstName");
        account.lastName = string(body, "lastName");
        if (store != null) {
            // Kept by card number in favoriteStores, a map separate from the profile fields.
            favoriteStores.put(account.cardNumber, store);
        }
        JsonObject reply = new JsonObject();
        // Only the card number is returned; signing in takes a separate POST oauth/token with
        // grant_type guest.
        reply.addProperty("printedCardNumber", account.cardNumber);
        return reply;
    }

    /** Profile fields beyond the account's own (salutation, date of birth, country, state, favourite store, custom field). */
    private final Map<Account, JsonObject> profiles = new HashMap<>();
    /** The state or province of each store that has one, by store code. */
    private final Map<String, String> storeStates = new HashMap<>();

    /**
     * Gives the store a state for stores/state; a store never placed is left out of every state.
     */
    public synchronized void placeStore(String storeCode, String state) {
        storeStates.put(storeCode, state);
    }

    /**
     * The shape of a route served through serve: request method, parsed query, parsed body and the
     * raw Authorization header.
     */
    private interface Handler {
        JsonObject answer(String method, Map<String, String> query, JsonObject body, String authorization) throws Refusal;
    }

    /** Serves /loyalty/<path> as route() serves the others: JSON in and out, a refusal as its status and body. */
    private void serve(StubServer server, String path, Handler handler) {
        // Registered as its own context so it takes precedence over the /loyalty/ catch-all for
        // this path prefix.
        server.http.createContext("/loyalty/" + path, exchange -> {
            JsonObject reply;
            int status = 200;
            try {
                try {
                    // Contexts match by path prefix, so a longer path starting with this one would
                    // land here too; anything but the exact path gets 404.
                    if (!exchange.getRequestURI().getPath().equals("/loyalty/" + path)) {
                        throw new Refusal(404, "not_found", "No such route: " + exchange.getRequestURI().getPath());
                    }
                    // Query and body are parsed before taking the lock, unlike route; only the
                    // handler runs under it.
                    Map<String, String> query = query(exchange);
                    JsonObject body = body(exchange);
                    synchronized (this) {
                        reply = handler.answer(exchange.getRequestMethod(), query, body, exchange.getRequestHeaders().getFirst("Authorization"));
                    }
                } catch (Refusal refusal) {
                    status = refusal.status;
                    reply = refusal.body;
                }
                StubServer.respond(exchange, status, reply.toString());
            } catch (RuntimeException | IOException e) {
                StubServer.respond(exchange, 500, "{\"errorCode\":\"server_error\",\"message\":\"" + e + "\"}");
            }
        });
    }

    /** GET: the guest's whole profile; POST: saves its fields first. */
    private JsonObject profile(String method, Map<String, String> query, JsonObject body, String authorization) throws Refusal {
        // POST needs user_write to save and then user_read to read back, so it takes a token
        // holding both, such as FULL_SCOPE; any other method only reads.
        if (method.equals("POST")) {
            saveProfile(bearer(authorization, "user_write").account, body.getAsJsonObject("fields"));
        }
        Account account = bearer(authorization, "user_read").account;
        // The stored extra fields are copied so that the account fields and favoriteStoreName
        // added below stay out of profiles.
        JsonObject fields = profiles.containsKey(account) ? profiles.get(account).deepCopy() : new JsonObject();
        fields.addProperty("firstName", account.firstName);
        fields.addProperty("lastName", account.lastName);
        fields.addProperty("email", account.email);
        fields.addProperty("mobilePhone", account.mobilePhone);
        // favoriteStoreName appears only when the saved favoriteStore names a known store.
        Store favorite = stores.get(string(fields, "favoriteStore"));
        if (favorite != null) {
            fields.addProperty("favoriteStoreName", favorite.name);
        }
        JsonObject reply = new JsonObject();
        reply.add("fields", fields);
        return reply;
    }

    /**
     * Names and an email address are required; the address, kept in lower case, must be well formed and no other
     * guest's; a phone number has 7 to 15 digits; a favourite store must exist. A new address is not verified.
     */
    private void saveProfile(Account account, JsonObject fields) throws Refusal {
        // Every check runs before any field changes, so a refused save leaves the account and its
        // extra fields as they were.
        if (fields == null) {
            throw new Refusal(400, "invalid_request", "No profile fields");
        }
        for (String required : new String[] {"firstName", "lastName", "email"}) {
            // A value of only spaces counts as missing too, since it is tested after trimming.
            if (string(fields, required) == null || string(fields, required).trim().isEmpty()) {
                throw new Refusal(400, "profile.required", required + " is required");
            }
        }
        // The email is trimmed and lower-cased before it is validated and stored; the phone is
        // kept as sent.
        String email = string(fields, "email").trim().toLowerCase(), phone = string(fields, "mobilePhone");
        // Needs one @ with a dot somewhere after it and no whitespace; a domain part without a dot
        // fails.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Refusal(400, "profile.invalid_email", "Not an email address: " + email);
        }
        // Compared with other guests' email and username, so the guest's own current address is
        // allowed.
        for (Account other : accounts) {
            if (other != account && (email.equalsIgnoreCase(other.email) || email.equalsIgnoreCase(other.username))) {
                throw new Refusal(409, "profile.email_taken", "Another guest has the email address " + email);
            }
        }
        // Spaces, parentheses, plus signs and hyphens are dropped before counting: "(12) 345-6789"
        // leaves 123456789, 9 digits, which passes. An absent phone passes and clears the stored
        // one.
        if (phone != null && !phone.replaceAll("[\\s()+-]", "").matches("\\d{7,15}")) {
            throw new Refusal(400, "profile.invalid_phone", "Not a phone number: " + phone);
        }
        if (string(fields, "favoriteStore") != null && !stores.containsKey(string(fields, "favoriteStore"))) {
            throw new Refusal(404, "not_found", "Unknown store " + string(fields, "favoriteStore"));
        }
        // Must run before email is overwritten: verification survives only if the new address
        // equals the old one, ignoring case.
        account.emailVerified = account.emailVerified && email.equalsIgnoreCase(account.email);
        account.email = email;
        account.firstName = string(fields, "firstName").trim();
        account.lastName = string(fields, "lastName").trim();
        account.mobilePhone = phone;
        // Extra fields are replaced as a whole, so one left out of this save is dropped.
        JsonObject extra = new JsonObject();
        for (String key : new String[] {"salutation", "dateOfBirth", "country", "stateProvince", "favoriteStore", "customField"}) {
            if (string(fields, key) != null) {
                extra.addProperty(key, string(fields, key));
            }
        }
        profiles.put(account, extra);
    }

    /** The stores of the state (of the group when one is given), by name. */
    private JsonObject storesInState(String method, Map<String, String> query, JsonObject body, String authorization) throws Refusal {
        // state is required; groupCode is optional, empty meaning all groups.
        String state = query.get("state"), group = query.get("groupCode");
        if (state == null || state.isEmpty()) {
            throw new Refusal(400, "invalid_request", "A state is needed");
        }
        List<Store> found = new ArrayList<>();
        for (Store store : stores.values()) {
            // The state compares ignoring case, so ma finds the MA stores; a store without a state
            // never matches.
            if (state.equalsIgnoreCase(storeStates.get(store.code)) && (group == null || group.isEmpty() || store.groupCodes.contains(group))) {
                found.add(store);
            }
        }
        // Sorted by name in case-sensitive String order.
        found.sort(Comparator.comparing(store -> store.name));
        JsonArray array = new JsonArray();
        for (Store store : found) {
            JsonObject json = new JsonObject();
            json.addProperty("code", store.code);
            json.addProperty("name", store.name);
            array.add(json);
        }
        JsonObject reply = new JsonObject();
        reply.add("stores", array);
        return reply;
    }

    /** The card templates of the program (the app's R.array.card_template_code): a token request naming another is refused. */
    public final Set<String> cardTemplates = new HashSet<>(Arrays.asList("1", "2", "3"));
    /** Test helper: links the other service's account to the guest; a null guest unlinks it. */
    public synchronized void linkExternalAccount(String integration, String accountCode, Account account) {
        // Unlike an add through guest/externalAccounts, this replaces a link held by another guest
        // without refusing.
        if (account == null) {
            externalLinks.remove(integration + "/" + accountCode);
        } else {
            externalLinks.put(integration + "/" + accountCode, account);
        }
    }

    /** Test helper: the guest that the other service's account is linked to, or null. */
    public synchronized Account linkedAccount(String integration, String accountCode) {
        // Uses the same integration/accountCode key as sign-in and guest/externalAccounts.
        return externalLinks.get(integration + "/" + accountCode);
    }
}
