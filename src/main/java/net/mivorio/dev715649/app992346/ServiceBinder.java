package net.mivorio.dev715649.app992346;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands out: it holds the service weakly, so a client that outlives the
 * service keeps no hold on it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
