/*
 * Gives an anchor view a popup tooltip. A long click shows it at once. Hover enter schedules it
 * through setPending, and it shows after the long-press timeout. Hover exit cancels the schedule
 * and hides the tooltip. The static fields active and pending are shared by every handler, so
 * showing one tooltip hides the previous one, and scheduling one drops any earlier schedule.
 */
package widget;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Shows a tooltip for an anchor view before O: at once on a long click, after the long-press
 * timeout while hovered. One tooltip shows at a time.
 */
public final class TooltipHandler implements View.OnLongClickListener, View.OnHoverListener {

  /** The handler whose tooltip shows now. */
  public static TooltipHandler active;
  /** The handler whose tooltip is scheduled to show. */
  public static TooltipHandler pending;

  public final View anchor;
  private final CharSequence tooltip;
  /**
   * One Runnable instance per handler, so removeCallbacks can match the object that postDelayed
   * queued.
   */
  private final Runnable showRunnable = this::show;
  private PopupWindow popup;

  public TooltipHandler(CharSequence tooltip, View anchor) {
    this.tooltip = tooltip;
    this.anchor = anchor;
    // Registering both listeners replaces any listeners the anchor already had.
    anchor.setLongClickable(true);
    anchor.setOnLongClickListener(this);
    anchor.setOnHoverListener(this);
  }

  /** Drops the scheduled show of the pending handler and schedules the one given, if any. */
  public static void setPending(TooltipHandler handler) {
    // Cancelling first keeps at most one scheduled show across all handlers.
    if (pending != null) {
      pending.anchor.removeCallbacks(pending.showRunnable);
    }
    pending = handler;
    if (handler != null) {
      handler.anchor.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout());
    }
  }

  @Override
  public boolean onLongClick(View v) {
    show();
    return true;
  }

  @Override
  public boolean onHover(View v, MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
      setPending(this);
    } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
      if (pending == this) {
        setPending(null);
      }
      hide();
    }
    // Returns false, so the hover event is not consumed and the view's own hover handling still
    // runs.
    return false;
  }

  private void show() {
    // A long click during the hover delay cancels the queued show, so the same handler does not
    // open a second popup later.
    if (pending == this) {
      setPending(null);
    }
    // Also dismisses this handler's own earlier popup when it is the active one.
    if (active != null) {
      active.hide();
    }
    final TextView text = new TextView(anchor.getContext());
    text.setText(tooltip);
    text.setTextColor(Color.WHITE);
    text.setBackgroundColor(Color.DKGRAY);
    text.setPadding(16, 8, 16, 8);
    popup = new PopupWindow(
        text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.showAsDropDown(anchor);
    active = this;
  }

  /** Takes the shown tooltip away. */
  public void hide() {
    if (popup != null) {
      popup.dismiss();
      popup = null;
    }
    // Only the handler that is active clears active, so hiding another handler leaves the shown
    // tooltip recorded.
    if (active == this) {
      active = null;
    }
  }
}
