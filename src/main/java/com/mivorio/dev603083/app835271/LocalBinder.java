package com.mivorio.dev603083.app835271;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, without keeping the service alive. */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check it on every
     * use.
     */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
