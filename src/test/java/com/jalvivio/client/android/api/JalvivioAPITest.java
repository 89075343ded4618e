/*
 * Exercises JalvivioAPI against the StubServer's loyalty routes. Each test makes its own guest
 * with a nanoTime-unique username and its own clients from AppUtil.makeJalvivioAPI. State shared
 * between clients goes through PxDatabase on the device: the saved card, check-in codes, refresh
 * tokens and the fingerprint record. A new client can therefore read what another wrote. Tests
 * that expire codes or sessions move the server's clock with clockOffsetMillis, which resetClock
 * sets back to zero after every test.
 */
package com.jalvivio.client.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInsufficientAuthInfoException;
import com.jalvivio.client.android.api.exception.PxInvalidInputsException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.database.PxDatabase;
import com.jalvivio.client.android.json.MessageJSON;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The loyalty API against the server stand-in, one test a job, then the server's rules the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class JalvivioAPITest {

    final Context context = RuntimeEnvironment.getApplication();
    final LoyaltyRoutes server = StubServer.start().loyalty;

    @After
    public void resetClock() {
        server.clockOffsetMillis = 0;
    }

    LoyaltyRoutes.Account guest() {
        return server.addAccount("guest" + System.nanoTime() + "@test.local", "secret");
    }

    GuestAuthenticationFields password(String username, String password) {
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(username);
        fields.setPassword(password);
        return fields;
    }

    JalvivioAPI signedIn(LoyaltyRoutes.Account guest) throws Exception {
        JalvivioAPI api = AppUtil.makeJalvivioAPI(context);
        // Signs in with the account's own password, which matches the "secret" that guest()
        // creates it with.
        api.signIn(context, "1", password(guest.username, guest.password));
        return api;
    }

    @Test
    public void signInWithPassword() throws Exception {
        LoyaltyRoutes.Account guest = guest();
        JalvivioAPI api = AppUtil.makeJalvivioAPI(context);
        assertTrue(api.signIn(context, "1", password(guest.username, "secret")).isRegistered());
        assertTrue(api.isSignedIn());
        assertEquals(guest.cardNumber, api.getCardNumber());
        // The status is a fragment of the reply JSON without braces, compared as an exact string,
        // so field order matters.
        assertEquals("\"result\":\"SUCCESS\",\"printedCardNumber\":\"" + guest.cardNumber + "\",\"status\":\"ACTIVE\"",
                api.returnAccountStatus());
        try {
            // A fresh client with the wrong password gets the invalid-inputs exception, not a
            // generic one.
            AppUtil.makeJalvivioAPI(context).signIn(context, "1", password(guest.username, "wrong"));
            fail();
        } catch (PxInvalidInputsException expected) {
        }
    }

    @Test
    public void signInWithTheSavedCardInANewClientUntilSignOut() throws Exception {
        LoyaltyRoutes.Account guest = guest();
        JalvivioAPI first = signedIn(guest);
        JalvivioAPI api = AppUtil.makeJalvivioAPI(context);
        // The new client finds the card that the first sign-in saved, but it is not signed in
        // until signInWithExistingCard.
        assertTrue(api.hasSavedCard(context));
        assertEquals(guest.cardNumber, api.getDefaultCardNumber(context));
        assertFalse(api.isSignedIn());
        assertEquals(guest.username, api.signInWithExistingCard(context, guest.cardNumber).getUsername());
        assertEquals(guest.cardNumber, api.getTokenInfo().getPrintedCardNumber());

        // The saved card lives in the device database, so signing out the first client leaves the
        // second with none. The second client's card sign-in then fails as an invalid token.
        first.signOut(context);
        assertFalse(first.isSignedIn());
        assertFalse(api.hasSavedCard(context));
        try {
            api.signInWithExistingCard(context, guest.cardNumber);
            fail();
        } catch (PxInvalidTokenException expected) {
        }
    }

    @Test
    public void signInWithALinkedExternalAccount() throws Exception {
        GuestAuthenticationFields facebook = new GuestAuthenticationFields();
        facebook.setExternalIdentifier("facebook");
        facebook.setExternalAccountCode("fb" + System.nanoTime());
        facebook.setExternalAccessToken("token");
        // An external identity not yet linked to any guest is refused, with no_matching_guests in
        // the response.
        try {
            AppUtil.makeJalvivioAPI(context).signIn(context, "1", facebook);
            fail();
        } catch (PxException unlinked) {
            assertTrue(unlinked.getResponse().contains("authentication.no_matching_guests"));
        }

        LoyaltyRoutes.Account guest = guest();
        ExternalAccount account = new ExternalAccount();
        account.setIntegration("facebook");
        account.setAccountCode(facebook.externalAccountCode);
        // Linking the same account code to a signed-in guest lets the same fields sign in to that
        // guest's card.
        signedIn(guest).editExternalAccounts(context, null, "add", new ArrayList<>(Arrays.asList(account)));

        JalvivioAPI api = AppUtil.makeJalvivioAPI(context);
        api.signIn(context, "1", facebook);
        assertEquals(guest.cardNumber, api.getCardNumber());
    }

    @Test
    public void readAccountProfileMessagesAndSurvey() throws Exception {
        LoyaltyRoutes.Account guest = guest();
        // These are set on the account before sign-in: a name, a balance of 42.5 in wallet 2, and
        // a survey coded T plus the card number. The survey is offered so that it shows in the
        // inbox.
        guest.firstName = "Ana";
        guest.balances.put(2, new BigDecimal("42.5"));
        server.addSurvey("T" + guest.cardNumber, "Visit", "How was it?", System.currentTimeMillis());
        server.offerSurvey(guest, "T" + guest.cardNumber);
        JalvivioAPI api = signedIn(guest);

        Balance balance = api.getAccountInformation(context).getPointBalances().get(0);
        assertEquals(2, balance.getWalletCode());
        assertEquals(42.5, balance.getBalance().doubleValue(), 0);
        UserInformation.Fields fields = api.getUserInformation(context, api.getTokenInfo().getUsername()).getFields();
        assertEquals("Ana", fields.getFirstName());
        assertEquals(guest.username, fields.getEmail());
        // A new account's email is unverified and it has no mobile phone.
        assertFalse(fields.getEmailVerified());
        assertNull(fields.getMobilePhone());

        JSONObject inbox = api.getMyMessages(context, guest.username);
        // The inbox's first message points at the survey: its context type is SURVEY_CODE and its
        // context code fetches the details.
        Message message = MessageJSON.fromJSON(inbox.getJSONArray("messages").getJSONObject(0));
        assertEquals("SURVEY_CODE", message.getContextType());
        SurveyDetails survey = api.getSurveyDetails(context, message.getContextCode());
        assertEquals("Visit", survey.getTitle());
        // The two survey dates come in different formats: the opt-in date has a zone name, and the
        // start date has milliseconds and no zone.
        assertNotNull(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").parse(survey.getOptedInDateTime()));
        assertNotNull(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(survey.getStartDateTime()));

        assertEquals(guest.username, api.sendVerificationEmail(context, guest.username));
        // The verification reply echoes the address, and the server records it as the last email
        // sent.
        assertEquals(guest.username, server.sentEmails.get(server.sentEmails.size() - 1));
    }

    @Test
    public void checkInAtAStoreGivesItsShortCode() throws Exception {
        JalvivioAPI api = signedIn(guest());
        Store store = new Store();
        store.setCode("101");
        CheckinReply reply = api.checkIn(context, store);
        // The expiry carries a numeric zone and must lie about 15 minutes out. For example, 14.9
        // minutes left passes, while 15 minutes and one millisecond fails.
        long left = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(reply.getExpirationTime()).getTime() - System.currentTimeMillis();
        assertTrue(left > 14 * 60_000 && left <= 15 * 60_000);
        // The code is kept per location and outlives the client: store 101 has it, 102 has none,
        // and a new client reads the same code.
        assertEquals(reply.getShortCardNumber(), api.getShortCardNumberForLocation(context, "101"));
        assertNull(api.getShortCardNumberForLocation(context, "102"));
        assertEquals(reply.getShortCardNumber(), AppUtil.makeJalvivioAPI(context).getShortCardNumberForLocation(context, "101"));
    }

    @Test
    public void findStoresNearAPoint() throws Exception {
        String group = "G" + System.nanoTime();
        // Adds two stores in a group unique to this test, 0.008 and 0.003 degrees south of the
        // query point. Results come nearest first.
        server.addStore(group + "far", "Far", -30.008, 150, 0, group);
        server.addStore(group + "near", "Near", -30.003, 150, 0, group);
        List<Store> stores = AppUtil.makeJalvivioAPI(context).nearbyLocations(context, -30, 150, 2000, null, group);
        assertEquals(group + "near", stores.get(0).getCode());
        assertEquals(group + "far", stores.get(1).getCode());
        // The address city comes back as the name the store was added with.
        assertEquals("Near", stores.get(0).getAddress().getCity());
    }

    @Test
    public void readRegionsForGeofences() throws Exception {
        RegionDefinitions regions = signedIn(guest()).getRegionDefinitions(context);
        GeoRegions region = regions.getGeoRegions().get(0);
        // Region 101, with radius 150 at latitude 42.3601, is the same region GeofencingTest
        // expects to be fenced.
        assertEquals("101", region.getStoreCode());
        assertEquals(150L, (long) region.getRadius());
        assertEquals(42.3601, region.getCoordinates().getLatitude(), 1e-9);
        assertFalse(regions.getRegionEventAccessToken().isEmpty());
    }

    @Test
    public void tokensAndFingerprintRecordsOutliveTheClient() throws Exception {
        server.addClient("tp", "tp-secret", "app://back");
        LoyaltyRoutes.Account guest = guest();
        JalvivioAPI api = signedIn(guest);
        String grant = api.requestAuthGrant(context, "tp", "tp-secret").getString("authorizationGrant");
        // The SSO sign-in is given no password, and it succeeds after this client's password
        // sign-in.
        api.signInSSO(context, "1", password(guest.username, null), "tp", "tp-secret", "account_read user_read");
        api.addFingerPrintAutheticate(context, api.getTokenInfo().getRefreshToken(), "device");

        PxDatabase database = new PxDatabase(context);
        // The device database holds the grant as the card's third-party refresh token, along with
        // an SSO refresh token and the fingerprint card, for any client to read.
        assertEquals(grant, database.getThirdPartyRefreshToken(guest.cardNumber));
        assertNotNull(database.getSingleSsoRefreshToken(guest.cardNumber));
        assertEquals(guest.cardNumber, AppUtil.makeJalvivioAPI(context).getFingerprintAutheticate(context).getCardNum());
        JalvivioAPI later = AppUtil.makeJalvivioAPI(context);
        // A client that never signed in loads the saved token, and after an account read it knows
        // the card number.
        assertEquals(guest.username, later.getTokenIfNull(context).username);
        later.getAccountInformation(context);
        assertEquals(guest.cardNumber, later.getCardNumber());

        // Exchanging with the registered redirect returns a token and replaces the stored
        // third-party token. Any other redirect is refused with invalid_grant.
        assertFalse(api.oloSSOAccessToken(context, "tp", "tp-secret", "app://back", "1").isEmpty());
        assertNotEquals(grant, database.getThirdPartyRefreshToken(guest.cardNumber));
        try {
            api.oloSSOAccessToken(context, "tp", "tp-secret", "app://elsewhere", "1");
            fail();
        } catch (PxException wrongRedirect) {
            assertTrue(wrongRedirect.getResponse().contains("invalid_grant"));
        }
    }

    @Test
    public void signInRefusals() throws Exception {
        LoyaltyRoutes.Account guest = guest();
        // A terminated account is refused, but its status text is still kept. For a reply like
        // "result":"X","status":"TERMINATED", the second comma field is "status":"TERMINATED", its
        // value is "TERMINATED", and then the quotes are removed.
        guest.status = "TERMINATED";
        JalvivioAPI api = AppUtil.makeJalvivioAPI(context);
        try {
            api.signIn(context, "1", password(guest.username, "secret"));
            fail();
        } catch (PxException terminated) {
            assertEquals("TERMINATED", api.returnAccountStatus().split(",")[1].split(":")[1].replace("\"", ""));
        }
        assertFalse(api.isSignedIn());
        try {
            // A null password asks for more: the exception lists password as the first method's
            // required field, and the status from the earlier refusal now reads null.
            api.signIn(context, "1", password(guest.username, null));
            fail();
        } catch (PxInsufficientAuthInfoException missing) {
            assertEquals(Arrays.asList("password"), missing.getAuthenticationMethods().get(0).getRequiredFields());
            assertNull(api.returnAccountStatus());
        }
    }

    @Test
    public void aSecondCheckInIsRefusedUntilTheCodeExpires() throws Exception {
        JalvivioAPI api = signedIn(guest());
        // A null store checks in at the corp location.
        CheckinReply first = api.checkIn(context, null);
        assertEquals(first.getShortCardNumber(), api.getShortCardNumberForLocation(context, "corp"));
        Store store = new Store();
        store.setCode("102");
        try {
            // While that code is live, a check-in at another store is refused with the same code,
            // an already-checked-in message and a future expiry.
            api.checkIn(context, store);
            fail();
        } catch (PxAlreadyCheckedInException live) {
            assertEquals(first.getShortCardNumber(), live.getShortCardNumber());
            assertTrue(live.getMessage().contains("Already checked in"));
            assertTrue(live.getExpiration().getTime() > System.currentTimeMillis());
        }
        // Moves the server clock 16 minutes ahead, past the 15-minute code life checked above, so
        // a new check-in succeeds.
        server.clockOffsetMillis = 16 * 60_000;
        assertNotNull(api.checkIn(context, store).getShortCardNumber());
        store.setCode("999");
        try {
            // An unknown store fails with a PxException that is not the already-checked-in kind.
            api.checkIn(context, store);
            fail();
        } catch (PxException unknownStore) {
            assertFalse(unknownStore instanceof PxAlreadyCheckedInException);
        }
    }

    @Test
    public void nearbyKeepsToTheDistanceTheGroupAndTheCount() throws Exception {
        String group = "G" + System.nanoTime();
        // The latitude varies per run, from -40 down to just above -50. For example, nanoTime %
        // 100000 = 12345 gives -41.2345.
        double latitude = -40 - (System.nanoTime() % 100_000) / 10_000.0;
        server.addStore(group + "1", "One", latitude, 20, 0, group);
        server.addStore(group + "2", "Two", latitude + 0.0001, 20, 0, group + "other");
        server.addStore(group + "3", "Three", latitude + 0.05, 20, 0, group);
        JalvivioAPI api = AppUtil.makeJalvivioAPI(context);
        // Radius 100 with the group finds only store 1, since store 2 is in another group. With no
        // group it finds stores 1 and 2. Radius 6000 adds store 3 at +0.05 degrees, and a count of
        // 1 caps the result at one.
        assertEquals(1, api.nearbyLocations(context, latitude, 20, 100, null, group).size());
        assertEquals(2, api.nearbyLocations(context, latitude, 20, 100, null, null).size());
        assertEquals(2, api.nearbyLocations(context, latitude, 20, 6000, null, group).size());
        assertEquals(1, api.nearbyLocations(context, latitude, 20, 6000, 1, group).size());
    }

    @Test
    public void anExpiredSessionIsAnInvalidToken() throws Exception {
        JalvivioAPI api = signedIn(guest());
        // With the server clock two hours ahead, the session has expired. Account reads fail as an
        // invalid token, and message reads fail with a PxException.
        server.clockOffsetMillis = 2 * 3600_000L;
        try {
            api.getAccountInformation(context);
            fail();
        } catch (PxInvalidTokenException expected) {
        }
        try {
            api.getMyMessages(context, api.getTokenInfo().getUsername());
            fail();
        } catch (PxException expected) {
        }
    }
}
