/*
 * Gathers static helpers that call newer Android framework APIs for notifications, menu items,
 * tooltips, broadcast receivers, scroll factors and file moves, plus an instant-app check and a
 * screenshot capture that logs through Sentry. Most helpers forward straight to one platform
 * method with the NewApi lint check suppressed and no version test, so callers must only reach
 * them on a platform level that has that method. The tooltip and screenshot helpers branch on
 * SDK_INT against O themselves. isInstantApp keeps its answer in two shared static fields and is
 * synchronized on the class.
 */
package platform.compat;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.O;
import static io.sentry.SentryLevel.DEBUG;
import static io.sentry.SentryLevel.ERROR;
import static io.sentry.SentryLevel.WARNING;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import io.sentry.ILogger;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.util.thread.IThreadChecker;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import sdk.SdkLevel;

import widget.TooltipHandler;

public abstract class AndroidCompat {

    /**
     * No API-level check is made here; the channel overload of Notification.Builder exists only
     * from API 26 (O).
     */
    @SuppressLint("NewApi")
    public static Notification.Builder createNotificationBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    @SuppressLint("NewApi")
    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    @SuppressLint("NewApi")
    public static float getHorizontalScrollFactor(ViewConfiguration viewConfiguration) {
        return viewConfiguration.getScaledHorizontalScrollFactor();
    }

    @SuppressLint("NewApi")
    public static float getVerticalScrollFactor(ViewConfiguration viewConfiguration) {
        return viewConfiguration.getScaledVerticalScrollFactor();
    }

    @SuppressLint("NewApi")
    public static void clearSettingsText(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    @SuppressLint("NewApi")
    public static void clearTimeout(Notification.Builder builder) {
        builder.setTimeoutAfter(0L);
    }

    @SuppressLint("NewApi")
    public static void clearShortcutId(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    @SuppressLint("NewApi")
    public static void setGroupAlertAll(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    @SuppressLint("NewApi")
    public static void setBadgeIconNone(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    /**
     * Uses the flags overload with flags 0, no permission required of senders and a null
     * scheduler, so onReceive runs on the main thread.
     */
    @SuppressLint("NewApi")
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, null, null, 0);
    }

    /**
     * Same as registerReceiver but marks the receiver exported so other apps' broadcasts can reach
     * it; RECEIVER_EXPORTED is an API 33 constant.
     */
    @SuppressLint("NewApi")
    public static Intent registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return context.registerReceiver(receiver, filter, null, null, Context.RECEIVER_EXPORTED);
    }

    public static void setTooltipCompat(CharSequence tooltip, View view) {
        // From O the framework shows tooltips itself, so the TooltipHandler fallback below is
        // skipped.
        if (SDK_INT >= O) {
            view.setTooltipText(tooltip);
            return;
        }

        // Drop a pending tooltip for this anchor view.
        TooltipHandler hoverTooltip = TooltipHandler.pending;
        // Compares by reference, so only a pending tooltip anchored to this exact view is dropped.
        if (hoverTooltip != null && hoverTooltip.anchor == view) {
            TooltipHandler.setPending(null);
        }

        // TextUtils.isEmpty treats null like an empty string, so both remove the tooltip.
        if (TextUtils.isEmpty(tooltip)) {
            // Hide the tooltip shown for this view and detach the tooltip listeners.
            TooltipHandler longClickTooltip = TooltipHandler.active;
            if (longClickTooltip != null && longClickTooltip.anchor == view) {
                longClickTooltip.hide();
            }
            // Any long-click or hover listener on the view is removed here, including ones not set
            // for a tooltip.
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
        } else {
            new TooltipHandler(tooltip, view);
        }
    }

    @SuppressLint("NewApi")
    public static void setTooltipCompat(MenuItem item, CharSequence tooltip) {
        item.setTooltipText(tooltip);
    }

    @SuppressLint("NewApi")
    public static void setIconTintList(MenuItem item, ColorStateList tint) {
        item.setIconTintList(tint);
    }

    @SuppressLint("NewApi")
    public static void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {
        item.setIconTintMode(mode);
    }

    @SuppressLint("NewApi")
    public static void setNumericShortcut(
            MenuItem item, char numericChar, int numericModifiers) {
        item.setNumericShortcut(numericChar, numericModifiers);
    }

    @SuppressLint("NewApi")
    public static void setAlphabeticShortcut(
            MenuItem item, char alphaChar, int alphaModifiers) {
        item.setAlphabeticShortcut(alphaChar, alphaModifiers);
    }

    @SuppressLint("NewApi")
    public static void setContentDescription(MenuItem item, CharSequence contentDescription) {
        item.setContentDescription(contentDescription);
    }

    /**
     * Returns false only on IOException, such as a missing source; runtime exceptions like
     * SecurityException propagate. Without ATOMIC_MOVE the move may fall back to copy-and-delete
     * across file stores.
     */
    @SuppressLint("NewApi")
    public static boolean moveFile(File source, File target) {
        try {
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Application context that instantAppState was computed for; isInstantApp compares it by
     * reference.
     */
    public static Context appContext;
    /**
     * Cached instant-app answer, null until first computed or while a recomputation is under way.
     */
    public static Boolean instantAppState;

    @SuppressLint("NewApi")
    public static synchronized boolean isInstantApp(Context context) {
        final Context contextToUse = context.getApplicationContext();
        // Recomputes when nothing is cached or the caller's application context is a different
        // object; otherwise the stored answer is reused.
        if (appContext == null
                || instantAppState == null
                || (appContext != contextToUse)) {
            // Cleared first so that if the lookup throws, appContext stays unchanged and the next
            // call sees no cached value and tries again.
            instantAppState = null;
            if (SdkLevel.isAtLeastO()) {
                instantAppState = contextToUse.getPackageManager().isInstantApp();
            } else {
                // Before O PackageManager has no isInstantApp query, so the presence of the
                // instant-apps runtime class on the caller's class loader decides the answer.
                try {
                    context
                            .getClassLoader()
                            .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    instantAppState = true;
                } catch (ClassNotFoundException e) {
                    instantAppState = false;
                }
            }
            appContext = contextToUse;
        }
        // Both branches assign a value, so this unboxing never sees null.
        return instantAppState;
    }

    @SuppressLint("NewApi")
    public static Bitmap captureScreenshot(
            Activity activity,
            IThreadChecker threadChecker,
            ILogger logger,
            SentryAndroidOptions options) {
        // Each guard below returns null with a DEBUG log rather than throwing, so callers must
        // handle a null bitmap.
        if (activity.isFinishing() || activity.isDestroyed()) {
            logger.log(DEBUG, "Activity isn't valid, not taking screenshot.");
            return null;
        }

        final Window window = activity.getWindow();
        if (window == null) {
            logger.log(DEBUG, "Activity window is null, not taking screenshot.");
            return null;
        }

        final View topmostView = window.peekDecorView();
        if (topmostView == null) {
            logger.log(DEBUG, "DecorView is null, not taking screenshot.");
            return null;
        }

        final View view = topmostView.getRootView();
        if (view == null) {
            logger.log(DEBUG, "Root view is null, not taking screenshot.");
            return null;
        }

        // A view not yet laid out reports 0 by 0, and Bitmap.createBitmap throws for such sizes.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            logger.log(DEBUG, "View's width and height is zeroed, not taking screenshot.");
            return null;
        }

        try {
            final int width = view.getWidth();
            final int height = view.getHeight();
            final int SCREENSHOT_TIMEOUT_MS = 1000;
            // RGB_565 uses 2 bytes per pixel and drops alpha; a 1080 by 2400 view needs
            // 1080*2400*2 = 5,184,000 bytes.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Counted down once by whichever path fills the bitmap; the caller then waits at most
            // 1000 ms on it.
            final CountDownLatch latch = new CountDownLatch(1);

            if (SDK_INT >= O) {
                // The PixelCopy callback runs on this dedicated thread, so it can count down the
                // latch even while the calling thread, possibly the main one, blocks in await.
                final HandlerThread handlerThread = new HandlerThread("SentryScreenshot");
                handlerThread.start();
                // -1 marks that the callback never ran, so a timeout logs result=-1.
                final AtomicInteger pixelCopyResult = new AtomicInteger(-1);
                boolean success = false;
                try {
                    final Handler pixelCopyHandler = new Handler(handlerThread.getLooper());
                    PixelCopy.request(
                            window,
                            bitmap,
                            result -> {
                                pixelCopyResult.set(result);
                                latch.countDown();
                            },
                            pixelCopyHandler);

                    final boolean completed = latch.await(SCREENSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    // Success needs both the callback within the timeout and a SUCCESS code;
                    // anything else reaches the warning below.
                    success = completed && (pixelCopyResult.get() == PixelCopy.SUCCESS);
                } catch (Throwable e) {
                    logger.log(ERROR, "Taking screenshot using PixelCopy failed.", e);
                } finally {
                    // Quitting in finally ends the thread on every path, including timeout and
                    // exception.
                    handlerThread.quit();
                }
                if (!success) {
                    logger.log(
                            WARNING,
                            "PixelCopy failed for screenshot capture (result=%d).",
                            pixelCopyResult.get());
                    return null;
                }
            } else {
                // Before O the view hierarchy is drawn in software onto a canvas backed by the
                // bitmap.
                final Canvas canvas = new Canvas(bitmap);

                // Views must be drawn on the UI thread, so off-main callers post the draw and wait
                // on the latch.
                final boolean waitForUiRender = !threadChecker.isMainThread();
                if (waitForUiRender) {
                    activity.runOnUiThread(
                            () -> {
                                try {
                                    view.draw(canvas);
                                } catch (Throwable e) {
                                    logger.log(ERROR, "Taking screenshot failed.", e);
                                } finally {
                                    // Counting down in finally releases the waiting thread even
                                    // when draw throws.
                                    latch.countDown();
                                }
                            });
                } else {
                    view.draw(canvas);
                    latch.countDown();
                }

                // After 1000 ms without the draw finishing, null is returned with no log entry.
                if (!latch.await(SCREENSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    return null;
                }
            }

            return bitmap;
        } catch (Throwable e) {
            logger.log(ERROR, "Taking screenshot failed.", e);
        }
        return null;
    }

}
