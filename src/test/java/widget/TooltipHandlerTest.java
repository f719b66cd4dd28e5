/*
 * Robolectric tests for AndroidCompat.setTooltipCompat on a view. From O, the view stores the
 * tooltip itself. Before O, SDK_INT is lowered and TooltipHandler shows a PopupWindow on long
 * click or after hovering. Clearing the text dismisses the popup or cancels the scheduled show.
 * TooltipHandler's static active and pending fields are reset after each test so one test's
 * tooltip cannot leak into the next.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import platform.compat.AndroidCompat;

@RunWith(RobolectricTestRunner.class)
public class TooltipHandlerTest {

  /**
   * Read before any test lowers SDK_INT, so tearDown can restore the real level.
   */
  private final int sdkInt = Build.VERSION.SDK_INT;
  private View view;

  @Before
  public void setUp() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    view = new View(activity);
    activity.setContentView(view);
  }

  @After
  public void tearDown() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
    TooltipHandler.active = null;
    TooltipHandler.pending = null;
  }

  private void beforeO() {
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
  }

  private void hover(int action) {
    // A mouse source makes dispatchGenericMotionEvent deliver the event as a hover to the view's
    // hover listener.
    MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
    event.setSource(InputDevice.SOURCE_MOUSE);
    view.dispatchGenericMotionEvent(event);
  }

  private static void waitLongPress() {
    // Advances the main looper by exactly the long-press timeout, the delay
    // TooltipHandler.setPending posts with.
    shadowOf(Looper.getMainLooper())
        .idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
  }

  @Test
  public void fromOTheViewHoldsTheTooltip() {
    // At the default SDK level the tooltip text is stored on the view itself.
    AndroidCompat.setTooltipCompat("Save", view);
    assertEquals("Save", view.getTooltipText());
  }

  @Test
  public void beforeOLongClickShowsTheTooltipUntilItIsCleared() {
    beforeO();
    AndroidCompat.setTooltipCompat("Save", view);
    assertTrue(view.performLongClick());
    assertSame(view, TooltipHandler.active.anchor);
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    assertEquals("Save", ((TextView) popup.getContentView()).getText().toString());

    // Empty text removes the tooltip. The popup is dismissed, active is cleared and the view stops
    // being long-clickable.
    AndroidCompat.setTooltipCompat("", view);
    assertFalse(popup.isShowing());
    assertNull(TooltipHandler.active);
    assertFalse(view.isLongClickable());
  }

  @Test
  public void beforeOHoverShowsTheTooltipLaterUnlessDropped() {
    beforeO();
    AndroidCompat.setTooltipCompat("Save", view);
    hover(MotionEvent.ACTION_HOVER_ENTER);
    // After hover enter the tooltip is only scheduled, not yet shown.
    assertSame(view, TooltipHandler.pending.anchor);
    waitLongPress();
    assertNull(TooltipHandler.pending);
    assertSame(view, TooltipHandler.active.anchor);
    hover(MotionEvent.ACTION_HOVER_EXIT);
    assertNull(TooltipHandler.active);

    hover(MotionEvent.ACTION_HOVER_ENTER);
    // Clearing with null during the hover delay cancels the scheduled show, so nothing appears
    // after the timeout.
    AndroidCompat.setTooltipCompat(null, view);
    assertNull(TooltipHandler.pending);
    waitLongPress();
    assertNull(TooltipHandler.active);
  }
}
