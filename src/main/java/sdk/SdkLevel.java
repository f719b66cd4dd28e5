/*
 * Static check for whether the running platform is at API level O or newer.
 */
package sdk;

import android.os.Build;

public final class SdkLevel {

  private SdkLevel() {}

  public static boolean isAtLeastO() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }
}
