package com.jalvivio.client.android.app.activity;

import com.curbside.sdk.CSErrorCode;
import com.curbside.sdk.event.Event;
import com.curbside.sdk.event.Status;
import com.jalvivio.client.android.app.util.AppUtil;

import rx.functions.Action1;

/**
 * Handles the unregister-tracking-identifier result. Only a failure reaches the user, as a toast
 * naming the error code. Other statuses are ignored.
 */
final class DrawerActivity$12
    implements Action1<Event>
{

    final DrawerActivity drawerActivity;


    @Override
    public final void call(Event event)
    {
        if (event.status == Status.SUCCESS)
        {
            String tag = DrawerActivity.TAG;
            String.format("Unregister Tracking Identifier successful");
        } else
        if (event.status == Status.FAILURE)
        {
            // On failure event.object is cast to CSErrorCode; any other payload type would throw
            // ClassCastException.
            String s = String.format("Failure in Unregistering Tracking Identifier due to: %s", new Object[] {
                (CSErrorCode)event.object
            });
            String tag = DrawerActivity.TAG;
            AppUtil.showToast(drawerActivity, s, true);
            return;
        }
    }

    DrawerActivity$12( DrawerActivity drawerActivity1) {
        drawerActivity=drawerActivity1;

    }
}
