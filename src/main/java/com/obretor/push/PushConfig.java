/*
 * Keeps the SDK's state in the private SharedPreferences file obretor_push through static methods,
 * all of which need init to have run first, since prefs and context are null until then. Apps live
 * in one JSON object under "apps" that maps each package name to AppInfo's serialized text. Tags
 * live under "tags_" plus the package, and suspensions are a string set. Every write commits
 * synchronously. getServiceData and loadServiceData move the service package, apps and tags
 * between packages as one JSON text, and setLatitude tells the listener the new location.
 */
package com.obretor.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.IpInfo;
import unnamed.PacketBody;
import unnamed.PushUtils;

/**
 * What the SDK keeps in SharedPreferences: the service package, the registered apps, their tags,
 * the suspended apps, the last location and the IP information.
 */
public final class PushConfig {

    private static Context context;
    private static SharedPreferences prefs;
    private static PushListener listener;

    public static void init(Context ctx) {
        // Stores the application context rather than the given one; getContext hands this context
        // to other classes.
        context = ctx.getApplicationContext();
        prefs = context.getSharedPreferences("obretor_push", Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public static void setListener(PushListener newListener) {
        // Holds a single listener: a new one replaces the old one, and null turns notifications
        // off.
        listener = newListener;
    }

    public static String getServicePackage() {
        return prefs.getString("service_package", null);
    }

    public static void setServicePackage(String packageName) {
        prefs.edit().putString("service_package", packageName).commit();
    }

    private static JSONObject apps() {
        // Parsed afresh on every call, so callers get a copy; unreadable stored text counts as no
        // apps.
        try {
            return new JSONObject(prefs.getString("apps", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static List<PacketBody> getApps() {
        List<PacketBody> list = new ArrayList<PacketBody>();
        JSONObject apps = apps();
        // Reads every stored app, in the order the JSON object yields its keys.
        for (Iterator<String> keys = apps.keys(); keys.hasNext();) {
            AppInfo info = new AppInfo();
            info.deserialize(apps.optString(keys.next()));
            list.add(info);
        }
        return list;
    }

    public static AppInfo getApp(String packageName) {
        String text = apps().optString(packageName, null);
        if (text == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.deserialize(text);
        return info;
    }

    public static AppInfo getAppById(long appId) {
        // Parses all apps on each call and returns the first one with that id. It returns null
        // when none matches, and with id 0 it can match an app that has no id yet.
        for (PacketBody packet : getApps()) {
            if (((AppInfo) packet).appId == appId) {
                return (AppInfo) packet;
            }
        }
        return null;
    }

    /**
     * Stores the app, keeping the id it has when the new info has none; returns whether it changed.
     */
    public static boolean updateApp(AppInfo info) {
        // Example: with a stored appId of 42 and new info whose appId is 0 and whose other fields
        // are the same, both serialize alike, so nothing is written and false is returned.
        AppInfo old = getApp(info.packageName);
        if (old != null && info.appId == 0) {
            info.appId = old.appId;
        }
        if (old != null && old.serialize().equals(info.serialize())) {
            return false;
        }
        try {
            // Rewrites the whole apps object, with this entry replaced or added.
            prefs.edit().putString("apps", apps().put(info.packageName, info.serialize()).toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void removeApp(String packageName) {
        // Removing a package that is absent still rewrites the same object.
        JSONObject apps = apps();
        apps.remove(packageName);
        prefs.edit().putString("apps", apps.toString()).commit();
    }

    public static void setLocalApp(AppInfo info) {
        prefs.edit().putString("local_app", info.serialize()).commit();
    }

    public static Set<Short> getTags(String packageName) {
        // A package with no stored tags gets an empty set.
        return PushUtils.deserializeShortSet(prefs.getString("tags_" + packageName, "[]"));
    }

    static void setTags(String packageName, Set<Short> tags) {
        prefs.edit().putString("tags_" + packageName, PushUtils.serializeShortSet(tags)).commit();
    }

    public static boolean isSuspended(String packageName) {
        return prefs.getStringSet("suspended", new HashSet<String>()).contains(packageName);
    }

    public static void suspendPush(String packageName) {
        // The copy matters because a set returned by getStringSet must not be changed in place.
        // Adding a package that is already suspended leaves the set as it was.
        Set<String> suspended = new HashSet<String>(prefs.getStringSet("suspended", new HashSet<String>()));
        suspended.add(packageName);
        prefs.edit().putStringSet("suspended", suspended).commit();
    }

    public static void resumePush(String packageName) {
        Set<String> suspended = new HashSet<String>(prefs.getStringSet("suspended", new HashSet<String>()));
        suspended.remove(packageName);
        prefs.edit().putStringSet("suspended", suspended).commit();
    }

    /**
     * What another package needs to answer its app: the service package, the apps and their tags.
     */
    public static String getServiceData() {
        JSONObject data = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                // Only these keys are copied; the local app, suspensions, location and IP values
                // stay in this package.
                if (key.equals("service_package") || key.equals("apps") || key.startsWith("tags_")) {
                    data.put(key, entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * Writes every key as a string, so it expects the text that getServiceData makes, whose values
     * are all stored with putString. A JSON error partway commits nothing, because commit comes
     * last.
     */
    public static void loadServiceData(String text) {
        try {
            JSONObject data = new JSONObject(text);
            SharedPreferences.Editor editor = prefs.edit();
            for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                String key = keys.next();
                editor.putString(key, data.getString(key));
            }
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void setLongitude(double longitude) {
        // Stored as text; only setLatitude reads it back.
        prefs.edit().putString("longitude", String.valueOf(longitude)).commit();
    }

    /**
     * Called after setLongitude, so the listener gets the whole location.
     */
    public static void setLatitude(double latitude) {
        prefs.edit().putString("latitude", String.valueOf(latitude)).commit();
        if (listener != null) {
            // Example: after setLongitude(12.5), setLatitude(41.9) reports "12.5,41.9".
            listener.onLocationChanged(prefs.getString("longitude", null) + "," + latitude);
        }
    }

    public static void setIpInfo(IpInfo info) {
        // All three fields go in one commit.
        prefs.edit().putString("country", info.country).putString("region", info.region)
                .putString("city", info.city).commit();
    }

    public static void setIpInfoTime(long time) {
        prefs.edit().putLong("ip_info_time", time).commit();
    }

    public static long getLastIpRefreshTime() {
        // Returns 0 when no refresh time has ever been stored.
        return prefs.getLong("ip_info_time", 0);
    }
}
