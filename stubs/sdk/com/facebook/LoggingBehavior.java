/* Stand-in for the Facebook SDK's logging behaviours (a sign-in service, not rebuilt). */
package com.facebook;

public enum LoggingBehavior {
    REQUESTS
}
