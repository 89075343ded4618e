/* Stand-in for Firebase's instance-id result (Firebase is a host not here): the app instance's token. */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
