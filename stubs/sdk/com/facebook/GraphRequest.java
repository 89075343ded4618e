/* Stand-in for the Facebook SDK's Graph API request (a sign-in service, not rebuilt): the "me" request answers, on
 * the main thread, with the requested fields of the one local stand-in user while the token asking is the current
 * one, and with an error otherwise. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    /** The one local stand-in user, as the Graph API holds it. */
    private static final String[][] USER = {
            {"id", "100000000000001"}, {"name", "Sam Standin"}, {"first_name", "Sam"}, {"last_name", "Standin"},
            {"email", "sam.standin@example.com"}, {"gender", "female"}, {"birthday", "04/12/1990"}};

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null || accessToken != AccessToken.getCurrentAccessToken()) {
                    callback.onCompleted(null, new GraphResponse(null,
                            "An active access token must be used to query information about the current user."));
                    return;
                }
                JSONObject me = answer(parameters.getString("fields", "id,name"));
                callback.onCompleted(me, new GraphResponse(me, null));
            }
        });
    }

    private static JSONObject answer(String fields) {
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                for (String[] pair : USER) {
                    if (pair[0].equals(field.trim())) {
                        me.put(pair[0], pair[1]);
                    }
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
