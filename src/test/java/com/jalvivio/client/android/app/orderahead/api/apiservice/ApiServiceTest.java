/*
 * Exercises ApiService end to end under Robolectric against the local StubServer, which each test
 * starts fresh along with the OlO provider. Every request goes through call(): it builds an
 * ApiService whose listener is a Reply, then polls until the reply carries a tag, idling the main
 * looper so that callbacks posted there can run. ok() additionally checks the expected tag and
 * that onError was not used. token() obtains a user auth token that the basket and favourites
 * tests pass into later requests.
 */
package com.jalvivio.client.android.app.orderahead.api.apiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvivio.client.android.app.orderahead.ApiBase;
import com.jalvivio.client.android.app.orderahead.api.json.CreateBasketJSON;
import com.jalvivio.client.android.app.orderahead.api.json.FavoritesJSON;
import com.jalvivio.client.android.app.orderahead.api.listeners.NetworkListener;
import com.jalvivio.client.android.app.orderahead.api.model.CreateBasket;
import com.jalvivio.stubserver.StubServer;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    /** What the listener heard, on which thread. */
    static final class Reply implements NetworkListener {
        String body;
        String tag;
        boolean error;
        boolean onMainThread;

        @Override
        public <T> void onResponse(T obj, String class_tag) {
            heard(obj, class_tag, false);
        }

        @Override
        public void onError(Object errorMessage, String class_tag) {
            heard(errorMessage, class_tag, true);
        }

        private void heard(Object obj, String class_tag, boolean failed) {
            // obj must be non-null, and json() later needs this text to be a JSON object.
            body = obj.toString();
            tag = class_tag;
            error = failed;
            // Recorded at callback time so that call() can assert delivery happened on the main
            // thread.
            onMainThread = Looper.getMainLooper().isCurrentThread();
        }

        JSONObject json() throws Exception {
            return new JSONObject(body);
        }
    }

    @Before
    public void setUp() {
        StubServer.start();
        // Reset before every test because ApiProvider is a shared instance and
        // looksAStoreUpByStoreNumberUnderEachProvider switches it to MM.
        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.OlO);
    }

    private static Reply call(Consumer<ApiService> request) throws InterruptedException {
        Reply reply = new Reply();
        request.accept(new ApiService(RuntimeEnvironment.getApplication(), reply, "ApiServiceTest"));
        // A non-null tag marks that a callback arrived. The loop gives up after 10 s; the tag then
        // stays null and onMainThread stays false, so the assertion below fails instead of the
        // test hanging.
        for (long end = System.currentTimeMillis() + 10000; reply.tag == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            // Robolectric runs tasks posted to the main looper only when the test idles it, so
            // without this the listener would never be called.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("heard on the main thread", reply.onMainThread);
        return reply;
    }

    private static Reply ok(Consumer<ApiService> request, String tag) throws InterruptedException {
        Reply reply = call(request);
        assertEquals(tag, reply.tag);
        // Uses the body as the failure message, so an unexpected onError shows the server's
        // answer.
        assertFalse(reply.body, reply.error);
        return reply;
    }

    private static String token(String providerToken) throws Exception {
        // An empty basketid asks for a token with no basket attached; the answer's authtoken field
        // is returned.
        JSONObject request = new JSONObject().put("provider", "jalvivio").put("providertoken", providerToken).put("basketid", "");
        return ok(s -> s.makeGetOrCreateTokenRequest(request), "user_get_or_create").json().getString("authtoken");
    }

    @Test
    public void getsTheSameUserTokenForTheSameProviderToken() throws Exception {
        String token = token("card-1");
        assertFalse(token.isEmpty());
        // A second request with the same provider token must give back the identical auth token,
        // not a new one.
        assertEquals(token, token("card-1"));
    }

    @Test
    public void createsABasketForAVendor() throws Exception {
        String token = token("card-basket");
        Reply reply = ok(s -> s.makeCreateBasketRequest(ApiBase.APP_API_KEY, "101", token), "post_create_basket_tag");
        CreateBasket basket = CreateBasketJSON.fromJSON(reply.json());
        assertFalse(basket.getId().isEmpty());
        assertEquals("101", basket.getVendorId());
    }

    @Test
    public void addsListsAndDeletesAFavouriteStore() throws Exception {
        String token = token("card-fave");
        ok(s -> s.makeCreateFavoriteStoreRequest(token, "102"), "post_create_favorite_store_tag");
        // After one add, the location list holds exactly one entry, the vendor just added.
        JSONArray list = ok(s -> s.getFavoriteLocationStore(token), "get_favorite_location_tag").json().getJSONArray("favelocations");
        assertEquals(1, list.length());
        assertEquals("102", FavoritesJSON.fromJSON(list.getJSONObject(0)).getVendorId());
        ok(s -> s.deleteFavoriteSelectionRequest(token, "102"), "delete_favorite_selection_tag");
        // Checks emptiness through the separate list-store request, so both listing calls are
        // covered by the test.
        Reply listed = ok(s -> s.makeListFavoriteStoreRequest(token), "get_favorite_store_list_tag");
        assertEquals(0, listed.json().getJSONArray("favelocations").length());
    }

    /** OLO by store code gives {"restaurants": [...]}, MM by external number a store with "status". */
    @Test
    public void looksAStoreUpByStoreNumberUnderEachProvider() throws Exception {
        JSONObject olo = ok(s -> s.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, "1001"), "restaurants_byref").json();
        JSONObject restaurant = olo.getJSONArray("restaurants").getJSONObject(0);
        assertEquals("101", restaurant.getString("id"));
        assertEquals("1001", restaurant.getString("extref"));

        ApiProvider.getInstance().setApiCurrentProvider(ApiProvider.Provider.MM);
        // The same tag is expected under MM, but the store is looked up by an external number
        // instead of a store code.
        JSONObject mm = ok(s -> s.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, "MM1001"), "restaurants_byref").json();
        assertTrue(mm.getBoolean("status"));
        // An unknown store under MM still comes through onResponse; the miss shows only as status
        // false in the body.
        assertFalse(ok(s -> s.getRestaurantsWithStoreNumber(ApiBase.APP_API_KEY, "MM9999"), "restaurants_byref").json().getBoolean("status"));
    }

    @Test
    public void movesABasketToAnotherVendor() throws Exception {
        // The basket is created with an empty user token, so no token() call is needed here.
        String oldId = CreateBasketJSON.fromJSON(ok(s -> s.makeCreateBasketRequest(ApiBase.APP_API_KEY, "101", ""), "post_create_basket_tag").json()).getId();
        JSONObject body = new JSONObject().put("vendorid", "103");
        CreateBasket moved = CreateBasketJSON.fromJSON(ok(s -> s.makeBasketTransferRequest(oldId, body), "put_basket_transfer_tag").json());
        assertEquals("103", moved.getVendorId());
        // Transferring yields a basket with a new id at the new vendor, rather than changing the
        // old basket in place.
        assertNotEquals(oldId, moved.getId());
    }

    /** A refused request reaches onError with its tag and the server's message. */
    @Test
    public void failingRequestsReachOnErrorWithTheirTag() throws Exception {
        // Uses call rather than ok because onError is expected here.
        Reply reply = call(s -> s.getFavoriteLocationStore("no-such-token"));
        assertTrue(reply.error);
        assertEquals("get_favorite_location_tag", reply.tag);
        assertEquals("Invalid auth token", reply.json().getString("message"));
    }
}
