package com.jalvivio.client.android.app.orderahead.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jalvivio.client.android.api.GuestAuthenticationFields;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.stubserver.LoyaltyRoutes;
import com.jalvivio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home screen, signed in through the API against the server stand-in: one test a job, then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class HomeActivityTest {

    final Application app = RuntimeEnvironment.getApplication();
    final LoyaltyRoutes server = StubServer.start().loyalty;
    LoyaltyRoutes.Account guest;

    @Before
    public void signIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        guest = server.addAccount("home" + System.nanoTime() + "@test.local", "secret");
        guest.firstName = "Hana";
        GuestAuthenticationFields fields = new GuestAuthenticationFields();
        fields.setUsername(guest.username);
        fields.setPassword("secret");
        AppUtil.sPxAPI = AppUtil.makeJalvivioAPI(app);
        AppUtil.sPxAPI.signIn(app, "1", fields);
        AppUtil.updateOloAccessToken(app, "olo-" + guest.cardNumber);
    }

    @After
    public void resetClock() {
        server.clockOffsetMillis = 0;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Started as the other screens start it: by its action; a fresh start drops the tiles of an earlier one. */
    HomeActivity start() {
        Intent intent = new Intent(app.getPackageName() + ".HomeActivity").putExtra("IsNeedToClearAdapterObject", true);
        ResolveInfo home = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, home.activityInfo.name);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    View tile(HomeActivity activity, int position) {
        return activity.contentRecyclerView.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void homeGreetsTheUserAndShowsTheTiles() {
        HomeActivity activity = start();
        assertEquals("WELCOME, Hana", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Hana", AppUtil.getStringToPrefs(app, "userFirstName"));
        RecyclerView tiles = activity.contentRecyclerView;
        assertEquals(6, tiles.getAdapter().getItemCount());
        assertFalse(activity.loadingDialog.isShowing());
        tile(activity, 1).performClick();
        assertEquals(app.getPackageName() + ".activity.LocationsList",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tile(activity, 5).performClick();
        assertEquals("https://www.jalvivio.example/menu", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
