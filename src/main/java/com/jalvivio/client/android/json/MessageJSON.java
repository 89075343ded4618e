package com.jalvivio.client.android.json;

import com.jalvivio.client.android.api.Message;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads one message of the inbox that JalvivioAPI.getMyMessages returns. */
public class MessageJSON {

    public static Message fromJSON(JSONObject json) throws JSONException {
        return new Message(json.getLong("code"), json.optString("contextType", null), json.optString("contextCode", null));
    }
}
