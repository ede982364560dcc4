package com.evderel.india.fullbass;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the weak reference lets a destroyed service go. */
public class AudioBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
