/*
 * Checks the store geofences the app registers with LocationServices.GeofencingApi, whose
 * geofences and pendingIntents maps are keyed by store code. Before each test, a fresh guest signs
 * in against the StubServer's loyalty routes and becomes the shared AppUtil.sPxAPI. Both location
 * permissions are granted, a last known GPS position is set, and both maps are emptied. Each test
 * then starts geofencing, either through the home screen or through Geofencing directly. It idles
 * the main looper so queued work runs, then reads the maps or the location manager's listeners.
 */
package com.google.android.gms.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.app.activity.GeofenceIntentService;
import com.jalvivio.client.android.app.activity.Geofencing;
import com.jalvivio.client.android.app.orderahead.activity.HomeActivity;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.LinkedHashSet;
import java.util.Set;

/** The app's store geofences (Geofencing), started as the home screen does for a signed-in guest with location
    granted; in the Play services stand-in's package to read the fences it was given. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

    final Application app = RuntimeEnvironment.getApplication();
    final LoyaltyRoutes server = StubServer.start().loyalty;
    /**
     * This is a static, so fences from earlier tests stay in it unless cleared, as
     * signInWithLocation does.
     */
    final GeofencingApi registered = LocationServices.GeofencingApi;
    LoyaltyRoutes.Account guest;

    @Before
    public void signInWithLocation() throws Exception {
        // AsyncTask work, whether started here or by the app, runs inline on the calling thread,
        // so it has finished when the test reads the results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // nanoTime keeps each test's username distinct.
        guest = server.addAccount("geo" + System.nanoTime() + "@test.local", "secret");
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(app);
        AppUtil.sPxAPI.signIn(app, "1", fields);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.36);
        here.setLongitude(-71.06);
        // Sets a last known fix close to region 101. withoutALastLocationUpdatesStopAtTheFirstFix
        // clears it to take the path that waits for a fix.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        registered.geofences.clear();
        registered.pendingIntents.clear();
    }

    void startGeofence() {
        new Geofencing(app, true).startGeofence();
        // Runs any tasks queued on the main looper before the test reads the maps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen starts it once location is granted. */
    @Test
    public void eachRegionIsFencedWithThePendingIntentToTheService() throws Exception {
        Intent home = new Intent(app.getPackageName() + ".HomeActivity");
        // Resolves the activity that answers the package-named action, so HomeActivity starts from
        // the intent its manifest filter matches.
        home.setClassName(app, app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        Robolectric.buildActivity(HomeActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idle();

        RegionDefinitions regions = AppUtil.sPxAPI.getRegionDefinitions(app);
        Set<String> codes = new LinkedHashSet<>();
        for (GeoRegions region : regions.getGeoRegions()) {
            codes.add(region.getStoreCode());
        }
        assertTrue(codes.contains("101"));
        // Exactly the regions' store codes are fenced, one fence per code, with none left over.
        assertEquals(codes, registered.geofences.keySet());
        Geofence downtown = registered.geofences.get("101");
        // Region 101's centre and its 150 radius carry over unchanged, watched for both entry and
        // exit, with no expiry.
        assertEquals(42.3601, downtown.latitude, 1e-9);
        assertEquals(-71.0589, downtown.longitude, 1e-9);
        assertEquals(150f, downtown.radius, 0f);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, downtown.transitionTypes);
        assertEquals(Geofence.NEVER_EXPIRE, downtown.expirationDuration);

        // Each fence has its own pending intent to GeofenceIntentService, which is declared in the
        // manifest. The intent carries the regions' event token and the guest's card as extras.
        ShadowPendingIntent pending = shadowOf(registered.pendingIntents.get("101"));
        assertTrue(pending.isServiceIntent());
        Intent intent = pending.getSavedIntent();
        assertEquals(GeofenceIntentService.class.getName(), intent.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        assertEquals(regions.getRegionEventAccessToken(), intent.getStringExtra("accessToken"));
        assertEquals(guest.cardNumber, intent.getStringExtra("printedCardNumber"));
    }

    @Test
    public void regionsWithoutRadiusOrStoreCodeAreSkipped() {
        // The arguments are store code, latitude, longitude and radius. A zero radius (G0) and a
        // null code are left out, while G1 is fenced.
        server.addRegion(guest, "G0", 42.0, -71.0, 0);
        server.addRegion(guest, null, 42.0, -71.0, 90);
        server.addRegion(guest, "G1", 42.0, -71.0, 90);

        startGeofence();

        assertTrue(registered.geofences.containsKey("G1"));
        assertFalse(registered.geofences.containsKey("G0"));
        assertFalse(registered.geofences.containsKey(null));
    }

    @Test
    public void withoutALastLocationUpdatesStopAtTheFirstFix() {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With no last fix, exactly one update listener is registered. After the first fix, even
        // one at zero coordinates, that listener is removed.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        startGeofence();
        assertEquals(1, locations.getLocationUpdateListeners().size());

        locations.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
