/*
 * Holds one embedding app's package, its server-given id and its priority, and writes and reads
 * them as a JSON object through PacketBody. toRegisterBody copies only the package, so a register
 * request carries an appId of 0.
 */
package com.obretor.push;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddAppBody;
import unnamed.PacketBody;

/**
 * An app that embeds the SDK: what it registers with, and the id the push server gave it.
 */
public final class AppInfo extends PacketBody {

    public String packageName;
    /**
     * Zero until the server's AddApp answer is stored; PushConfig.updateApp treats zero as no id
     * and keeps the stored one.
     */
    public long appId;
    public int priority;

    AddAppBody toRegisterBody() {
        AddAppBody body = new AddAppBody();
        body.packageName = packageName;
        return body;
    }

    @Override
    protected void write(JSONObject json) throws JSONException {
        json.put("packageName", packageName).put("appId", appId).put("priority", priority);
    }

    @Override
    protected void read(JSONObject json) {
        // Missing keys read back as null, 0 and 0.
        packageName = json.optString("packageName", null);
        appId = json.optLong("appId");
        priority = json.optInt("priority");
    }
}
