package com.syridex.hikayate;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: a client bound in the same process takes the service from it.
 */
class ServiceBinder<T> extends Binder {
    /** The service; weak, so the binder doesn't keep a destroyed service alive. */
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
