package com.jalvivio.client.android.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start as the host does it (README): run alone with -Dtest=AppStart. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        System.out.println("Started: " + RuntimeEnvironment.getApplication().getClass().getSuperclass().getName());
    }
}
