package com.jalvivio.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.jalvivio.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The app's start as the host does it (README): run alone with -Dtest=AppStart. The server stand-in comes up,
 * the manifest's launcher starts and runs past its splash delay; prints the screen it ends on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = null;
        for (int i = 0; i < 100 && (next = shadowOf(launcher).getNextStartedActivity()) == null; i++) {
            Thread.sleep(100); // the launcher's tasks run in the background
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Started: " + app.getClass().getSuperclass().getName() + ", launcher "
                + launcher.getClass().getName() + ", ends on " + (next == null ? launcher.getClass().getName()
                : next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
    }
}
