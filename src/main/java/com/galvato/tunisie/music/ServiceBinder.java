/*
 * Generic over the service type, so getService needs no cast; AudioCacheServiceTest obtains
 * AudioCacheService through it.
 */
package com.galvato.tunisie.music;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
