/*
 * getService returns the exact object given to the constructor; nothing is copied or marshalled.
 */
package com.valtavel.abdelhamid;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service it bound to.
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
