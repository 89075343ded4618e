/* Stand-in for the Facebook SDK's Graph API response (a sign-in service, not rebuilt): the answered object or an error. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject graphObject;
    private final String error;

    GraphResponse(JSONObject graphObject, String error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{Response: " + (error != null ? "error: " + error : graphObject) + "}";
    }
}
