/* Stand-in for Google Play services' ConnectionResult (Play services are a device service, not here):
   the stand-in client always connects, so no failure result is ever made. */
package com.google.android.gms.common;

public final class ConnectionResult {
}
