/*
 * Robolectric tests for AndroidCompat. They cover notification builder setters, adaptive icons,
 * scroll factors, receiver registration, menu item setters and file moves. They also check that
 * instant-app state is kept per application context, and that screenshots are taken or refused.
 * Some tests lower Build.VERSION.SDK_INT by reflection to reach the pre-O paths, and an @After
 * method restores it.
 */
package platform.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;

import io.sentry.ILogger;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.util.thread.ThreadChecker;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidCompatTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Read when the test instance is built, before any test changes SDK_INT, so restoreSdkInt can
   * put back the real level.
   */
  private final int sdkInt = Build.VERSION.SDK_INT;
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> logged = new ArrayList<>();
  /**
   * Records the second argument of every logger call. For the log calls checked below, that
   * argument is the message text.
   */
  private final ILogger logger = (ILogger) Proxy.newProxyInstance(
      ILogger.class.getClassLoader(), new Class<?>[] {ILogger.class},
      (proxy, method, args) -> logged.add(String.valueOf(args[1])));

  @After
  public void restoreSdkInt() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
  }

  private static void setSdkInt(int level) {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
  }

  @Test
  public void notificationBuilderClearsItsSettings() {
    // Each field first gets a non-default value, so the clear calls below must overwrite it rather
    // than merely leave a default.
    Notification.Builder builder = AndroidCompat.createNotificationBuilder(app, "news")
        .setSettingsText("settings")
        .setTimeoutAfter(5000L)
        .setShortcutId("shortcut")
        .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
        .setBadgeIconType(Notification.BADGE_ICON_LARGE);
    AndroidCompat.clearSettingsText(builder);
    AndroidCompat.clearTimeout(builder);
    AndroidCompat.clearShortcutId(builder);
    AndroidCompat.setGroupAlertAll(builder);
    AndroidCompat.setBadgeIconNone(builder);

    Notification notification = builder.build();
    // The channel id comes from createNotificationBuilder, and the clear calls leave it intact.
    assertEquals("news", notification.getChannelId());
    assertNull(notification.getSettingsText());
    assertEquals(0L, notification.getTimeoutAfter());
    assertNull(notification.getShortcutId());
    assertEquals(Notification.GROUP_ALERT_ALL, notification.getGroupAlertBehavior());
    assertEquals(Notification.BADGE_ICON_NONE, notification.getBadgeIconType());
  }

  @Test
  public void adaptiveIconHoldsTheBitmap() {
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    // A 4x4 red bitmap; sameAs below compares its pixels with the icon's bitmap.
    bitmap.eraseColor(Color.RED);
    Icon icon = AndroidCompat.createAdaptiveIcon(bitmap);
    assertEquals(Icon.TYPE_ADAPTIVE_BITMAP, icon.getType());
    assertTrue(bitmap.sameAs(icon.getBitmap()));
  }

  @Test
  public void scrollFactorsAreTheScaledOnes() {
    ViewConfiguration configuration = ViewConfiguration.get(app);
    assertEquals(configuration.getScaledHorizontalScrollFactor(),
        AndroidCompat.getHorizontalScrollFactor(configuration), 0f);
    assertEquals(configuration.getScaledVerticalScrollFactor(),
        AndroidCompat.getVerticalScrollFactor(configuration), 0f);
  }

  @Test
  public void receiversGetMatchingBroadcastsAndTheStickyOne() {
    List<String> received = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent.getAction());
      }
    };
    // No sticky broadcast matches "local", so registration returns null.
    assertNull(AndroidCompat.registerReceiver(app, receiver, new IntentFilter("local")));
    Intent sticky = new Intent("sticky").putExtra("level", 7);
    // Sent before registering, so the exported registration returns this intent with level 7 and
    // also delivers it to the receiver.
    app.sendStickyBroadcast(sticky);
    Intent returned =
        AndroidCompat.registerExportedReceiver(app, receiver, new IntentFilter("sticky"));
    assertEquals(7, returned.getIntExtra("level", 0));

    app.sendBroadcast(new Intent("local"));
    app.sendBroadcast(new Intent("other"));
    // Runs the main looper so the queued broadcasts reach the receiver.
    shadowOf(Looper.getMainLooper()).idle();
    // "sticky" comes first because it arrives on registration. "other" matches neither filter, so
    // it never appears.
    assertEquals(List.of("sticky", "local"), received);
  }

  @Test
  public void menuItemSettingsLandOnTheItem() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    // A PopupMenu gives a real MenuItem without inflating a menu resource.
    MenuItem item = new PopupMenu(activity, new View(activity)).getMenu().add("Save");
    ColorStateList tint = ColorStateList.valueOf(Color.RED);
    AndroidCompat.setTooltipCompat(item, "Saves the file");
    AndroidCompat.setIconTintList(item, tint);
    AndroidCompat.setIconTintMode(item, PorterDuff.Mode.SRC_IN);
    AndroidCompat.setNumericShortcut(item, '5', KeyEvent.META_ALT_ON);
    AndroidCompat.setAlphabeticShortcut(item, 's', KeyEvent.META_CTRL_ON);
    AndroidCompat.setContentDescription(item, "Save button");

    assertEquals("Saves the file", item.getTooltipText());
    assertSame(tint, item.getIconTintList());
    assertEquals(PorterDuff.Mode.SRC_IN, item.getIconTintMode());
    assertEquals('5', item.getNumericShortcut());
    assertEquals(KeyEvent.META_ALT_ON, item.getNumericModifiers());
    assertEquals('s', item.getAlphabeticShortcut());
    assertEquals(KeyEvent.META_CTRL_ON, item.getAlphabeticModifiers());
    assertEquals("Save button", item.getContentDescription());
  }

  @Test
  public void moveFileReplacesTheTargetAndFailsWithoutSource() throws Exception {
    File source = folder.newFile("source");
    // The target already exists with "old" contents, so the move must replace it.
    File target = folder.newFile("target");
    Files.writeString(source.toPath(), "new");
    Files.writeString(target.toPath(), "old");

    assertTrue(AndroidCompat.moveFile(source, target));
    assertFalse(source.exists());
    assertEquals("new", Files.readString(target.toPath()));
    // The source was consumed by the first move, so a second move reports false.
    assertFalse(AndroidCompat.moveFile(source, new File(folder.getRoot(), "other")));
  }

  /** A context that is its own application context, sharing the application's package. */
  private static class OtherApp extends ContextWrapper {
    OtherApp(Context base) {
      super(base);
    }

    @Override
    public Context getApplicationContext() {
      return this;
    }
  }

  @Test
  public void instantAppStateIsKeptPerApplicationContext() {
    assertFalse(AndroidCompat.isInstantApp(app));
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
    // Still false after the flag is set, because the answer for app was kept from the first call.
    // A fresh OtherApp sees the flag and gives true.
    assertFalse(AndroidCompat.isInstantApp(app));
    assertTrue(AndroidCompat.isInstantApp(new OtherApp(app)));
  }

  @Test
  public void instantAppBeforeOLoadsTheRuntimeClass() {
    setSdkInt(Build.VERSION_CODES.N_MR1);
    // Before O, the answer depends on loading a class through the context's class loader. The
    // application's loader does not supply that class, so the result is false.
    assertFalse(AndroidCompat.isInstantApp(new OtherApp(app)));
    Context withRuntime = new OtherApp(app) {
      @Override
      public ClassLoader getClassLoader() {
        // This loader returns Object.class for every name, so the class load succeeds and the
        // context counts as instant.
        return new ClassLoader() {
          @Override
          public Class<?> loadClass(String name) {
            return Object.class;
          }
        };
      }
    };
    assertTrue(AndroidCompat.isInstantApp(withRuntime));
  }

  private Bitmap capture(Activity activity) {
    return AndroidCompat.captureScreenshot(
        activity, ThreadChecker.getInstance(), logger, new SentryAndroidOptions());
  }

  /**
   * A screenshot matches the root view's measured size exactly.
   */
  private static void assertSizeOf(View view, Bitmap bitmap) {
    assertNotNull(bitmap);
    assertEquals(view.getWidth(), bitmap.getWidth());
    assertEquals(view.getHeight(), bitmap.getHeight());
  }

  @Test
  public void screenshotHasTheRootViewSize() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    assertSizeOf(activity.getWindow().getDecorView().getRootView(), capture(activity));
  }

  @Test
  public void screenshotBeforeODrawsInlineOrPosted() throws Exception {
    setSdkInt(Build.VERSION_CODES.N_MR1);
    Activity activity = Robolectric.setupActivity(Activity.class);
    View root = activity.getWindow().getDecorView().getRootView();
    // Captured on the main thread, so the pre-O path draws inline.
    assertSizeOf(root, capture(activity));

    // From a worker thread, the capture is posted to the main thread. The loop idles the main
    // looper until the future completes; without it the worker would wait on a looper that never
    // runs.
    FutureTask<Bitmap> fromWorker = new FutureTask<>(() -> capture(activity));
    new Thread(fromWorker).start();
    while (!fromWorker.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertSizeOf(root, fromWorker.get());
  }

  @Test
  public void noScreenshotOfInvalidActivityOrZeroSizedView() {
    ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    // A finishing activity already counts as invalid, before it is destroyed.
    controller.get().finish();
    assertNull(capture(controller.get()));
    controller.destroy();
    assertNull(capture(controller.get()));

    // Created but never resumed, so the decor view is never laid out and measures 0x0.
    Activity hidden = Robolectric.buildActivity(Activity.class).create().get();
    hidden.getWindow().getDecorView();
    assertNull(capture(hidden));
    // One message per refused capture, in call order.
    assertEquals(List.of(
        "Activity isn't valid, not taking screenshot.",
        "Activity isn't valid, not taking screenshot.",
        "View's width and height is zeroed, not taking screenshot."), logged);
  }
}
