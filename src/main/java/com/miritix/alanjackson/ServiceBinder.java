package com.miritix.alanjackson;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its clients.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) { serviceRef = new WeakReference<>(service); }
}
