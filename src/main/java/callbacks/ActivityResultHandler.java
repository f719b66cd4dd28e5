/*
 * Declares one callback: it receives an activity result and returns true when it handled that
 * result.
 */
package callbacks;

import android.content.Intent;

/** Takes an activity result; answers whether it was handled. */
public interface ActivityResultHandler {

  boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
