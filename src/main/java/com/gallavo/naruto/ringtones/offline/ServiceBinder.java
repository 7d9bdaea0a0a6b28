/*
 * Lets a bound client reach the service object. Callers must check serviceRef.get() for null once
 * the service is gone.
 */
package com.gallavo.naruto.ringtones.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the weak reference keeps the binder from holding it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
