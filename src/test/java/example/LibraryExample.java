/*
 * Drives AndroidCompat, InstanceHolder and ShareResultHandler from a Robolectric activity and
 * prints each outcome instead of asserting. It covers a notification builder with a channel and
 * group alert, moving a temp file, a screenshot of the activity, the shared context handle, and a
 * share reply.
 */
package example;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;

import handles.ContextHandle;

import io.sentry.SystemOutLogger;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.util.thread.ThreadChecker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.compat.AndroidCompat;
import platform.compat.InstanceHolder;
import plugin.share.ShareResultHandler;

/** Uses the library as an app would, under Robolectric, and prints what each call returned. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.setupActivity(Activity.class);

    Notification.Builder builder = AndroidCompat.createNotificationBuilder(activity, "downloads");
    AndroidCompat.setGroupAlertAll(builder);
    Notification notification = builder.build();
    System.out.println("notification channel: " + notification.getChannelId()
        + ", group alert: " + notification.getGroupAlertBehavior());

    File source = File.createTempFile("report", ".txt");
    // The text written here is read back from the target, showing the move carried the contents.
    Files.writeString(source.toPath(), "report");
    File target = new File(source.getParentFile(), "moved-" + source.getName());
    System.out.println("file moved: " + AndroidCompat.moveFile(source, target)
        + ", target holds: " + Files.readString(target.toPath()));
    // Removes the moved file so repeated runs leave no temp files behind.
    target.delete();

    Bitmap screenshot = AndroidCompat.captureScreenshot(
        activity, ThreadChecker.getInstance(), new SystemOutLogger(), new SentryAndroidOptions());
    // Dereferences the screenshot directly, so a null capture would end the run with an exception.
    System.out.println("screenshot: " + screenshot.getWidth() + "x" + screenshot.getHeight());

    ContextHandle handle = InstanceHolder.getCache(activity);
    System.out.println("shared handle holds the application context: "
        + (handle.context == activity.getApplicationContext())
        + ", same handle again: " + (handle == InstanceHolder.getCache(activity)));

    ShareResultHandler share = new ShareResultHandler();
    share.pendingResult = result -> System.out.println("share reply: " + result);
    // The handler reads this static field as the share reply. 22643 is the request code that
    // ShareResultHandlerTest shows the handler answers; other codes return false.
    SharePlusPendingIntent.result = "shared to mail";
    System.out.println("share result handled: "
        + share.onActivityResult(22643, Activity.RESULT_OK, null));
  }
}
