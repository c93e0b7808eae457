/*
 * Gives a bound client its service through a weak reference, which does not keep the service
 * object alive.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services. It holds the service weakly, so get() may return null.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
