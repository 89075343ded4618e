package com.jalvivio.client.android.api;

import java.io.Serializable;

/** An inbox message; a survey offer has context type "SURVEY_CODE" and the survey's code as context code. */
public class Message implements Serializable {

    private long code;
    private String contextType;
    private String contextCode;

    public Message() {
    }

    public Message(long code, String contextType, String contextCode) {
        this.code = code;
        this.contextType = contextType;
        this.contextCode = contextCode;
    }

    public long getCode() {
        return code;
    }

    public String getContextType() {
        return contextType;
    }

    public String getContextCode() {
        return contextCode;
    }
}
