package cloud.torviria.sayedmetwally;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to clients in the same process. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

  public final WeakReference<T> serviceReference;

  public LocalBinder(final T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
