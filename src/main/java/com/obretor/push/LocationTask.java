/*
 * Queues one LocationRequest carrying the location text, flushes the queue through WorkerManager,
 * then ends the looper of the thread it ran on.
 */
package com.obretor.push;

import android.os.Looper;

import unnamed.MessageBody;
import unnamed.MessageType;
import unnamed.WorkerManager;

/**
 * Reports a location ("longitude,latitude") to the push server, on the thread it is posted to.
 */
final class LocationTask implements Runnable {

    private final String location;

    LocationTask(PushServiceImpl impl, String location) {
        this.location = location;
    }

    @Override
    public void run() {
        MessageBody body = new MessageBody();
        body.message = location;
        RequestStore.add(MessageType.LocationRequest, body);
        WorkerManager.flush();
        // quitSafely still lets messages that are already due run first. The task must run on a
        // thread with a Looper, because myLooper is null otherwise.
        Looper.myLooper().quitSafely();
    }
}
