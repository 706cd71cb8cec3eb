/*
 * Receives the "longitude,latitude" text each time PushConfig stores a latitude.
 */
package com.obretor.push;

/**
 * Hears what PushConfig stores for the running service.
 */
public interface PushListener {

    void onLocationChanged(String location);
}
