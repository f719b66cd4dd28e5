/*
 * Lazily creates one process-wide ContextHandle under a lock on the shared instance; later calls
 * return it whatever context they pass.
 */
package platform.compat;

import android.content.Context;

import handles.ContextHandle;

public final class InstanceHolder {

  public static final InstanceHolder shared = new InstanceHolder();

  public ContextHandle cache = null;

  public static ContextHandle getCache(Context context) {
    synchronized (shared) {
      if (shared.cache == null) {
        // Falls back to the given context when it has no application context.
        final var ctx = context.getApplicationContext() != null
            ? context.getApplicationContext()
            : context;
        shared.cache = new ContextHandle(ctx, 1);
      }
      return shared.cache;
    }
  }
}
