package com.jalvivio.client.android.api;

import android.content.Context;
import android.net.Uri;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInsufficientTokenScopeException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.database.FingerPrintAuthetication;
import com.jalvivio.client.android.database.PxDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Client of the loyalty server (base URL from AppUtil.makeJalvivioAPI): sign-in and tokens, account,
 * profile, messages, surveys, check-ins, stores and regions. The session's tokens and the saved card
 * live in PxDatabase, so a new client picks up the session that another one started.
 */
public class JalvivioAPI implements Serializable {

    /** The location key of a check-in made without a store. */
    static final String CORPORATE = "corp";

    private final String baseUrl;
    private TokenInfo tokenInfo;
    private String accountStatus;

    public JalvivioAPI(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean hasSavedCard(Context context) {
        return new PxDatabase(context).getSavedToken() != null;
    }

    public String getDefaultCardNumber(Context context) {
        TokenInfo saved = new PxDatabase(context).getSavedToken();
        return saved == null ? null : saved.cardNum;
    }

    public AccountInformation signIn(Context context, String cardTemplateCode, GuestAuthenticationFields fields)
            throws IOException, PxException, PxInvalidTokenException {
        accountStatus = null;
        return startSession(context, json("grant_type", "guest", "card_template_code", cardTemplateCode,
                "username", fields.username, "password", fields.password,
                "external_identifier", fields.externalIdentifier, "external_account_code", fields.externalAccountCode,
                "external_access_token", fields.externalAccessToken));
    }

    /** Signs in again with the refresh token kept for the saved card. */
    public AccountInformation signInWithExistingCard(Context context, String cardNumber)
            throws IOException, PxException, PxInvalidTokenException {
        TokenInfo saved = new PxDatabase(context).getSavedToken();
        if (saved == null || !saved.cardNum.equals(cardNumber)) {
            throw new PxInvalidTokenException("No saved card " + cardNumber);
        }
        accountStatus = null;
        try {
            return startSession(context, json("grant_type", "refresh_token", "refresh_token", saved.refreshToken));
        } catch (PxInvalidTokenException e) {
            // The server refuses the card's token as unknown or revoked: the saved card is forgotten.
            signOut(context);
            throw e;
        }
    }

    private AccountInformation startSession(Context context, JSONObject request)
            throws IOException, PxException, PxInvalidTokenException {
        JSONObject reply = read(context, "POST", "oauth/token", request, false);
        tokenInfo = new TokenInfo(reply.optString("printedCardNumber"), reply.optString("username", null),
                reply.optString("access_token"), reply.optString("refresh_token"));
        new PxDatabase(context).saveToken(tokenInfo);
        return getAccountInformation(context);
    }

    /**
     * The account status of the last sign-in, as "key":"value" pairs: the result first, then for
     * INVALID_STATUS the status, for SUCCESS the card and the status. Null when no status came back.
     */
    public String returnAccountStatus() {
        return accountStatus;
    }

    /** Ends the session: forgets its tokens and the saved card. */
    public void signOut(Context context) {
        tokenInfo = null;
        accountStatus = null;
        new PxDatabase(context).forgetSavedCard();
    }

    public boolean isSignedIn() {
        return tokenInfo != null;
    }

    public String getCardNumber() {
        return tokenInfo == null ? null : tokenInfo.cardNum;
    }

    public TokenInfo getTokenInfo() {
        return tokenInfo;
    }

    /** The tokens kept with the saved card, for when this client has not loaded any. */
    public TokenInfo getTokenIfNull(Context context) {
        return new PxDatabase(context).getSavedToken();
    }

    private TokenInfo token(Context context) {
        if (tokenInfo == null) {
            tokenInfo = new PxDatabase(context).getSavedToken();
        }
        return tokenInfo;
    }

    /** Signs the session's guest in to the SSO client and keeps that client's refresh token for the card. */
    public void signInSSO(Context context, String cardTemplateCode, GuestAuthenticationFields fields, String clientId,
                          String clientSecret, String scope) throws IOException, PxException, PxInvalidTokenException {
        TokenInfo session = token(context);
        if (session == null) {
            throw new PxInvalidTokenException("Not signed in");
        }
        JSONObject reply = read(context, "POST", "oauth/token", json("grant_type", "refresh_token",
                "refresh_token", session.refreshToken, "client_id", clientId, "client_secret", clientSecret, "scope", scope,
                "username", fields.username, "printed_card_number", fields.printedCardNumber), false);
        new PxDatabase(context).setSingleSsoRefreshToken(session.cardNum, reply.optString("refresh_token"));
    }

    /** An authorization grant of the session's guest for the client; kept as the card's third-party token. */
    public JSONObject requestAuthGrant(Context context, String clientId, String clientSecret)
            throws IOException, PxException, PxInvalidTokenException {
        JSONObject reply = read(context, "POST", "oauth/authorize", json("client_id", clientId, "client_secret", clientSecret), true);
        new PxDatabase(context).setThirdPartyRefreshToken(tokenInfo.cardNum, reply.optString("authorizationGrant"));
        return reply;
    }

    /** Trades a grant for the OLO client's tokens: returns its access token and keeps its refresh token for the card. */
    public String oloSSOAccessToken(Context context, String clientId, String clientSecret, String redirectUri, String templateCode)
            throws IOException, PxException, PxInvalidTokenException {
        String grant = requestAuthGrant(context, clientId, clientSecret).optString("authorizationGrant");
        JSONObject reply = read(context, "POST", "oauth/token", json("grant_type", "authorization_code", "code", grant,
                "client_id", clientId, "client_secret", clientSecret, "redirect_uri", redirectUri, "card_template_code", templateCode), false);
        new PxDatabase(context).setThirdPartyRefreshToken(tokenInfo.cardNum, reply.optString("refresh_token"));
        return reply.optString("access_token");
    }

    /** Adds ("add") or removes ("remove") the guest's links to accounts of other services. */
    public void editExternalAccounts(Context context, String integrationId, String action, ArrayList<ExternalAccount> externalAccounts)
            throws PxException, PxInsufficientTokenScopeException, IOException, PxInvalidTokenException {
        JSONArray accounts = new JSONArray();
        for (ExternalAccount account : externalAccounts) {
            accounts.put(json("integration", account.integration, "accountCode", account.accountCode));
        }
        call(context, "POST", "guest/externalAccounts", json("integrationId", integrationId, "action", action, "accounts", accounts), true);
    }

    public AccountInformation getAccountInformation(Context context) throws IOException, PxException, PxInvalidTokenException {
        JSONObject reply = read(context, "GET", "guest/account", null, true);
        AccountInformation account = new AccountInformation();
        account.username = reply.optString("username", null);
        account.registered = reply.optBoolean("registered");
        account.pointBalances = new ArrayList<>();
        JSONArray balances = reply.optJSONArray("pointBalances");
        for (int i = 0; balances != null && i < balances.length(); i++) {
            Balance balance = new Balance();
            balance.walletCode = balances.optJSONObject(i).optInt("walletCode");
            balance.balance = new BigDecimal(balances.optJSONObject(i).optString("balance"));
            account.pointBalances.add(balance);
        }
        return account;
    }

    public UserInformation getUserInformation(Context context, String username) throws IOException, PxException, PxInvalidTokenException {
        JSONObject fields = read(context, "GET", "guest/user?username=" + Uri.encode(username), null, true).optJSONObject("fields");
        UserInformation user = new UserInformation();
        user.fields.firstName = text(fields, "firstName");
        user.fields.lastName = text(fields, "lastName");
        user.fields.email = text(fields, "email");
        user.fields.mobilePhone = text(fields, "mobilePhone");
        user.fields.username = text(fields, "username");
        user.fields.emailVerified = fields.has("emailVerified") ? fields.optBoolean("emailVerified") : null;
        return user;
    }

    /** The guest's inbox, {"messages":[...]}; MessageJSON reads each message. */
    public JSONObject getMyMessages(Context context, String username) throws PxException {
        try {
            return read(context, "GET", "guest/messages?username=" + Uri.encode(username), null, true);
        } catch (IOException | PxInvalidTokenException e) {
            throw new PxException(e.getMessage(), "");
        }
    }

    public SurveyDetails getSurveyDetails(Context context, String surveyCode) throws IOException, PxException, PxInvalidTokenException {
        JSONObject reply = read(context, "GET", "guest/survey?code=" + Uri.encode(surveyCode), null, true);
        SurveyDetails survey = new SurveyDetails();
        survey.title = reply.optString("title", null);
        survey.description = reply.optString("description", null);
        survey.startDateTime = reply.optString("startDateTime", null);
        survey.optedInDateTime = reply.optString("optedInDateTime", null);
        return survey;
    }

    /** Has the server mail the guest a verification link; returns the address it went to. */
    public String sendVerificationEmail(Context context, String username) throws IOException, PxException, PxInvalidTokenException {
        return read(context, "POST", "guest/verificationEmail", json("username", username), true).optString("email", null);
    }

    /**
     * Checks in at the store, or without one when store is null; the short code is kept for the
     * location until it expires. PxAlreadyCheckedInException while an earlier code is live.
     */
    public CheckinReply checkIn(Context context, Store store) throws IOException, PxException, PxInvalidTokenException {
        String storeCode = store == null ? null : store.getCode();
        JSONObject reply = read(context, "POST", "guest/checkin", json("storeCode", storeCode), true);
        CheckinReply checkin = new CheckinReply();
        checkin.shortCardNumber = reply.optString("shortCardNumber", null);
        checkin.expirationTime = reply.optString("expirationTime", null);
        checkin.printedCardNumber = reply.optString("printedCardNumber", null);
        new PxDatabase(context).saveShortCardNumber(storeCode == null ? CORPORATE : storeCode, tokenInfo.cardNum,
                checkin.shortCardNumber, reply.optLong("expiration"));
        return checkin;
    }

    /** The live short check-in code of the session's card at the store ("corp": without a store), or null. */
    public String getShortCardNumberForLocation(Context context, String storeCode) {
        TokenInfo session = token(context);
        return session == null ? null : new PxDatabase(context).getShortCardNumber(storeCode, session.cardNum);
    }

    /** Stores within distance metres of the point, nearest first, at most maxResults (null: all), of the group if given. */
    public List<Store> nearbyLocations(Context context, double latitude, double longitude, double distance, Integer maxResults,
                                       String groupCode) throws IOException, PxException, PxInvalidTokenException {
        String query = "stores/nearby?latitude=" + latitude + "&longitude=" + longitude + "&distance=" + distance
                + (maxResults == null ? "" : "&max=" + maxResults) + (groupCode == null ? "" : "&groupCode=" + Uri.encode(groupCode));
        JSONArray stores = read(context, "GET", query, null, false).optJSONArray("stores");
        List<Store> result = new ArrayList<>();
        for (int i = 0; i < stores.length(); i++) {
            JSONObject json = stores.optJSONObject(i);
            Store store = new Store();
            store.code = json.optString("code", null);
            store.name = json.optString("name", null);
            store.hoursOfOperation = json.optString("hoursOfOperation", null);
            store.externalStoreNumber = json.optString("externalStoreNumber", null);
            store.latitude = json.optDouble("latitude");
            store.longitude = json.optDouble("longitude");
            JSONObject address = json.optJSONObject("address");
            store.address = new Address();
            store.address.address1 = address.optString("address1", null);
            store.address.city = address.optString("city", null);
            store.address.country = address.optString("country", null);
            store.address.postalCode = address.optString("postalCode", null);
            store.address.phone = address.optString("phone", null);
            result.add(store);
        }
        return result;
    }

    public RegionDefinitions getRegionDefinitions(Context context) throws IOException, PxException, PxInvalidTokenException {
        JSONObject reply = read(context, "GET", "guest/regions", null, true);
        RegionDefinitions regions = new RegionDefinitions();
        regions.regionEventAccessToken = reply.optString("regionEventAccessToken", null);
        regions.geoRegions = new ArrayList<>();
        JSONArray array = reply.optJSONArray("geoRegions");
        for (int i = 0; i < array.length(); i++) {
            GeoRegions region = new GeoRegions();
            region.storeCode = array.optJSONObject(i).optString("storeCode", null);
            region.radius = array.optJSONObject(i).optLong("radius");
            region.coordinates = new Coordinates();
            region.coordinates.latitude = array.optJSONObject(i).optJSONObject("coordinates").optDouble("latitude");
            region.coordinates.longitude = array.optJSONObject(i).optJSONObject("coordinates").optDouble("longitude");
            regions.geoRegions.add(region);
        }
        return regions;
    }

    /** This device's fingerprint sign-in record, or null. */
    public FingerPrintAuthetication getFingerprintAutheticate(Context context) {
        return new PxDatabase(context).getFingerPrint();
    }

    /** Records fingerprint sign-in on this device for the session's card with its refresh token. */
    public void addFingerPrintAutheticate(Context context, String refreshToken, String androidId) {
        TokenInfo session = token(context);
        new PxDatabase(context).saveFingerPrint(androidId, session == null ? null : session.cardNum, refreshToken);
    }

    /** Moves this device's fingerprint record to the session's card. */
    public void updateFingerPrintAutheticate(Context context, String refreshToken, String androidId) {
        addFingerPrintAutheticate(context, refreshToken, androidId);
    }

    private JSONObject read(Context context, String method, String path, JSONObject body, boolean signedIn)
            throws IOException, PxException, PxInvalidTokenException {
        try {
            return call(context, method, path, body, signedIn);
        } catch (PxInsufficientTokenScopeException e) {
            throw new PxException(e.getMessage(), "");
        }
    }

    /** Sends the request (with the session's access token when signedIn) and turns a refusal into its exception. */
    private JSONObject call(Context context, String method, String path, JSONObject body, boolean signedIn)
            throws IOException, PxException, PxInvalidTokenException, PxInsufficientTokenScopeException {
        HttpURLConnection http = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        http.setRequestMethod(method);
        if (signedIn) {
            TokenInfo session = token(context);
            if (session == null) {
                throw new PxInvalidTokenException("Not signed in");
            }
            http.setRequestProperty("Authorization", "Bearer " + session.accessToken);
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        int status = http.getResponseCode();
        String text = readAll(status < 400 ? http.getInputStream() : http.getErrorStream());
        http.disconnect();
        JSONObject reply;
        try {
            reply = new JSONObject(text);
        } catch (JSONException e) {
            throw new PxException("Unreadable reply from the loyalty server", text);
        }
        if (reply.has("result")) {
            accountStatus = "\"result\":\"" + reply.optString("result") + "\","
                    + ("SUCCESS".equals(reply.optString("result")) ? "\"printedCardNumber\":\"" + reply.optString("printedCardNumber") + "\"," : "")
                    + "\"status\":\"" + reply.optString("accountStatus") + "\"";
        }
        if (status < 400) {
            return reply;
        }
        String message = reply.optString("message", reply.optString("errorCode"));
        switch (reply.optString("errorCode")) {
            case "invalid_token":
                throw new PxInvalidTokenException(message);
            case "insufficient_scope":
                throw new PxInsufficientTokenScopeException(message);
            case "authentication.invalid_inputs":
                throw new PxInvalidInputsException(message, text);
            case "authentication.insufficient_info":
                List<AuthenticationMethod> methods = new ArrayList<>();
                JSONArray array = reply.optJSONArray("authenticationMethods");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONArray fields = array.optJSONObject(i).optJSONArray("requiredFields");
                    List<String> required = new ArrayList<>();
                    for (int j = 0; j < fields.length(); j++) {
                        required.add(fields.optString(j));
                    }
                    methods.add(new AuthenticationMethod(required));
                }
                throw new PxInsufficientAuthInfoException(message, text, methods);
            case "checkin.already_checked_in":
                throw new PxAlreadyCheckedInException(message, text, reply.optString("shortCardNumber", null),
                        reply.has("expiration") ? new Date(reply.optLong("expiration")) : null);
            default:
                throw new PxException(message, text);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The string of that key, null when it is missing or JSON null. */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    /** A JSON object of the given key/value pairs; null values are left out. */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** Creates a guest account whose username is the email, with a favourite store if one is given (null: none). */
    public void createAccount(Context context, String firstName, String lastName, String email, String password,
                              String favoriteStoreCode) throws IOException, PxException, PxInvalidTokenException {
        read(context, "POST", "guest/enroll", json("firstName", firstName, "lastName", lastName, "email", email,
                "password", password, "favoriteStoreCode", favoriteStoreCode), false);
    }

    /**
     * The guest's whole profile, as the account screen edits it: firstName, lastName, email, mobilePhone,
     * salutation, dateOfBirth, country, stateProvince, favoriteStore (a store code, with favoriteStoreName)
     * and customField.
     */
    public JSONObject getUserProfile(Context context) throws IOException, PxException, PxInvalidTokenException {
        return read(context, "GET", "guest/profile", null, true).optJSONObject("fields");
    }

    /** Saves the profile's fields; the server checks them and answers with the profile as saved. */
    public JSONObject editUserProfile(Context context, JSONObject fields) throws IOException, PxException, PxInvalidTokenException {
        return read(context, "POST", "guest/profile", json("fields", fields), true).optJSONObject("fields");
    }

    /** The stores of a state or province, of the group if given, by name; each with its code and name. */
    public List<Store> storesInState(Context context, String state, String groupCode)
            throws IOException, PxException, PxInvalidTokenException {
        JSONArray stores = read(context, "GET", "stores/state?state=" + Uri.encode(state)
                + (groupCode == null ? "" : "&groupCode=" + Uri.encode(groupCode)), null, false).optJSONArray("stores");
        List<Store> result = new ArrayList<>();
        for (int i = 0; i < stores.length(); i++) {
            Store store = new Store();
            store.code = stores.optJSONObject(i).optString("code", null);
            store.name = stores.optJSONObject(i).optString("name", null);
            result.add(store);
        }
        return result;
    }
}
