package com.pelvario.chinesenew.yearsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by local services. Clients cast it and take the service from the reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
