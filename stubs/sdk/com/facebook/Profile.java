/* Stand-in for the Facebook SDK's profile (a sign-in service, not rebuilt): the signed-in user's names, and the
 * current profile, whose changes reach every ProfileTracker that is tracking. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class Profile {

    private static Profile currentProfile;
    static final List<ProfileTracker> trackers = new ArrayList<>();

    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;

    public Profile(String firstName, String middleName, String lastName, String name) {
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile oldProfile = currentProfile;
        currentProfile = profile;
        if (oldProfile != profile) {
            for (ProfileTracker tracker : new ArrayList<>(trackers)) {
                tracker.onCurrentProfileChanged(oldProfile, profile);
            }
        }
    }
}
