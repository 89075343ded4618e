package com.jalvivio.client.android.api;

import java.io.Serializable;

public class SurveyDetails implements Serializable {

    String title;
    String description;
    /** "yyyy-MM-dd'T'HH:mm:ss.SSS" */
    String startDateTime;
    /** When the survey was offered to the guest, "yyyy-MM-dd HH:mm:ss z". */
    String optedInDateTime;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getOptedInDateTime() {
        return optedInDateTime;
    }
}
