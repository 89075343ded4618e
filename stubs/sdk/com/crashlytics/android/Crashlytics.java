/* Stand-in for Crashlytics (not served): the crash-reporting kit that Fabric starts; it keeps nothing to send. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
