/*
 * Completes a pending Flutter method-channel result when the share activity returns, reporting
 * SharePlusPendingIntent.result.
 */
package plugin.share;

import android.content.Intent;

import callbacks.ActivityResultHandler;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ShareResultHandler implements ActivityResultHandler {

  public AtomicBoolean resultSent = new AtomicBoolean(false);
  public MethodChannel.Result pendingResult;

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code of the share activity.
    if (requestCode != 22643) {
      return false;
    }
    // compareAndSet limits delivery to one; the flag flips even when pendingResult is null, so
    // later matching results never send.
    if (resultSent.compareAndSet(false, true) && pendingResult != null) {
      pendingResult.success(SharePlusPendingIntent.result);
      pendingResult = null;
    }
    // True claims the result for this request code even when nothing was sent.
    return true;
  }
}
