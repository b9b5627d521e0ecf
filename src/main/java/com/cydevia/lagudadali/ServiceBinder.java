package com.cydevia.lagudadali;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service itself; the weak reference does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
