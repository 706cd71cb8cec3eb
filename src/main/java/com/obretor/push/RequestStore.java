/*
 * Keeps the packets not yet sent or answered, keyed by a sequence number that starts at 1 and
 * rises by one for each packet. Each packet is a JSON object holding module REQUEST, the type's
 * name, the seq and the body. The LinkedHashMap keeps insertion order, so pending and dump list
 * the oldest packet first. All public entry points synchronize on the class, and dump and restore
 * carry the queue through text.
 */
package com.obretor.push;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.MessageType;
import unnamed.PacketBody;
import unnamed.PushModule;

/**
 * The requests for the push server that are not yet sent or answered, by seq.
 */
public final class RequestStore {

    private static final Map<Long, JSONObject> pending = new LinkedHashMap<Long, JSONObject>();
    private static long lastSeq = 0;

    static synchronized void add(MessageType type, PacketBody body) {
        add(type.name(), body.toJson());
    }

    /**
     * Not synchronized itself; only the synchronized methods call it.
     */
    private static void add(String type, JSONObject body) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("module", PushModule.REQUEST).put("type", type).put("seq", ++lastSeq).put("body", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        pending.put(lastSeq, packet);
    }

    public static synchronized List<JSONObject> pending() {
        // Returns a copy, so callers can iterate over it while other threads add or remove
        // packets.
        return new ArrayList<JSONObject>(pending.values());
    }

    public static synchronized void remove(long seq) {
        pending.remove(seq);
    }

    public static synchronized String dump() {
        return new JSONArray(pending.values()).toString();
    }

    public static synchronized void restore(String text) {
        try {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                JSONObject packet = list.getJSONObject(i);
                // Restored packets get new seq numbers, so answers to the old numbers no longer
                // match any of them.
                add(packet.getString("type"), packet.getJSONObject("body"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
