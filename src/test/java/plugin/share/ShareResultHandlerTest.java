/*
 * Checks that ShareResultHandler answers only its share request code, sends the stored share
 * result once, then drops its pending reply.
 */
package plugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareResultHandlerTest {

  @Test
  public void shareResultIsSentOnceAndOtherCodesAreLeft() {
    List<Object> replies = new ArrayList<>();
    ShareResultHandler handler = new ShareResultHandler();
    handler.pendingResult = replies::add;
    SharePlusPendingIntent.result = "com.example.mail";

    // Another request code returns false and leaves pendingResult set.
    assertFalse(handler.onActivityResult(1, Activity.RESULT_OK, null));
    assertNotNull(handler.pendingResult);
    assertTrue(handler.onActivityResult(22643, Activity.RESULT_OK, null));
    // A repeated share result is still reported as handled, but nothing more is sent, because
    // pendingResult was cleared after the first reply.
    assertTrue(handler.onActivityResult(22643, Activity.RESULT_OK, null));
    assertEquals(List.of("com.example.mail"), replies);
    assertNull(handler.pendingResult);
  }
}
