/*
 * Pairs a Context with an int id; both are final and are set only by the constructor.
 */
package handles;

import android.content.Context;

/** Keeps a context together with the int it was made with. */
public final class ContextHandle {

  public final Context context;
  public final int id;

  public ContextHandle(Context context, int id) {
    this.context = context;
    this.id = id;
  }
}
