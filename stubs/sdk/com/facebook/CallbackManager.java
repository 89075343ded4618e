/* Stand-in for the Facebook SDK's callback manager (a sign-in service, not rebuilt): the stand-in's logins answer
 * on the main thread, not through an activity result, so there is nothing for onActivityResult to deliver. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
