/*
 * Reads a CONFIGURE extra's JSON into command and param exactly as they are, without decoding
 * them.
 */
package com.obretor.push;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CONFIGURE extra: {"command": ..., "param": ...}, each Base64 of StringCodec's bytes.
 */
final class ConfigCommand {

    String command;
    String param;

    /**
     * On bad JSON or a missing key the error is printed and fields already set stay:
     * {"command":"a"} sets command and leaves param unchanged.
     */
    void parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            command = json.getString("command");
            param = json.getString("param");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
