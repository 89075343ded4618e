/* Stand-in for Google Play services' Api token (a device service, not here): marks an API a client adds. */
package com.google.android.gms.common.api;

public final class Api {
}
