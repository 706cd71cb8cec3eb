/*
 * Forwards each location change from PushConfig to PushServiceImpl.postLocationTask, together with
 * the service implementation it was built with.
 */
package com.obretor.push;

final class PushListenerImpl implements PushListener {

    private final PushServiceImpl impl;

    PushListenerImpl(PushServiceImpl impl) {
        this.impl = impl;
    }

    @Override
    public void onLocationChanged(String location) {
        PushServiceImpl.postLocationTask(impl, location);
    }
}
