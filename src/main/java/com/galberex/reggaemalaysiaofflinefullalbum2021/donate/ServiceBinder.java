package com.galberex.reggaemalaysiaofflinefullalbum2021.donate;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Held strongly, so a client holding the binder keeps the service object reachable.
     */
    private final T service;

    public ServiceBinder( final T service ) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
