/*
 * Gives a bound client a weak reference to the service instead of a strong one.
 */
package com.mivorio.dev661033.app964542;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed to clients of the app's services; it holds the service weakly so a
 * leaked binder does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

  /**
   * get() returns null once the service has been garbage collected, so callers must check before
   * use.
   */
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
