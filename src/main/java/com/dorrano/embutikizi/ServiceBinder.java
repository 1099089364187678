/*
 * Wraps the service instance in a Binder, so an in-process client can cast the binder it receives
 * and call getService to reach the service directly.
 */
package com.dorrano.embutikizi;

import android.os.Binder;

/**
 * Handed to clients that bind to a local service, so that they can call it directly.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
