/*
 * Carries an action, a sender package, optional extra text and an optional PacketBody as one JSON
 * object, which is encrypted as a whole into the extra. serialize nests the payload as a string,
 * and deserialize picks the payload class from the action before reading it, so the action and the
 * payload type must match.
 */
package com.obretor.push;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickMessage;
import unnamed.PacketBody;
import unnamed.PushMessage;
import unnamed.PushUtils;
import unnamed.TagBody;

/**
 * What an app and the SDK's parts send each other in the com.obretor.PAYLOAD extra.
 */
public final class PushRequest {

    public String action;
    public String packageName;
    public String extra;
    public PacketBody payload;

    public String serialize() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key whose value is null, so null fields are left out and read back
            // as null.
            json.put("action", action).put("packageName", packageName).put("extra", extra);
            if (payload != null) {
                json.put("payload", payload.serialize());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads a com.obretor.PAYLOAD extra, that is encryptToString of serialize().
     */
    public void deserialize(String text) {
        try {
            JSONObject json = new JSONObject(PushUtils.decryptFromString(text));
            action = json.optString("action", null);
            packageName = json.optString("packageName", null);
            extra = json.optString("extra", null);
            // Example: "add_tag" and "delete_tag" both read a TagBody. An action not listed here
            // leaves payload as it was, which is null for a fresh request.
            if ("register".equals(action)) {
                payload = new AppInfo();
            } else if ("add_tag".equals(action) || "delete_tag".equals(action)) {
                payload = new TagBody();
            } else if ("push".equals(action) || "intercept_push".equals(action)) {
                payload = new PushMessage();
            } else if ("click".equals(action)) {
                payload = new ClickMessage();
            }
            // A request with no payload key always ends with a null payload, whatever its action.
            if (!json.has("payload")) {
                payload = null;
            } else if (payload != null) {
                payload.deserialize(json.getString("payload"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
