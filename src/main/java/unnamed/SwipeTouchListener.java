/*
 * Turns a horizontal drag on a logbook row into swipe-to-delete, keeping the gesture state in the
 * shared SwipeQsoRow. DOWN records the start point. MOVE decides once per touch whether the drag
 * is a delete swipe, then slides and fades the row. UP either opens a delete confirmation or
 * counts the touch as a click. The side that reveals Delete flips in right-to-left layouts.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import app.belleto.app.R;

public final class SwipeTouchListener implements View.OnTouchListener {
  public final SwipeQsoRow swipeState;

  public SwipeTouchListener(SwipeQsoRow swipeState) {
    this.swipeState = swipeState;
  }

  @Override
  public final boolean onTouch(android.view.View view, MotionEvent event) {
    SwipeQsoRow row = this.swipeState;
    final View rowView = view;
    float revealLimit = row.revealLimit;
    float[] touchDown = row.touchDown;
    final boolean rtl = rowView.getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    // Finger follows movement only in the direction that reveals Delete.
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        touchDown[0] = event.getX();
        touchDown[1] = event.getY();
        // Clearing selected makes each new touch decide the swipe afresh, and returning true keeps
        // the following events coming to this listener.
        row.selected = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!row.selected) {
          final float startX = touchDown[0];
          final float startY = touchDown[1];
          final float dx = event.getX() - startX;
          final float dy = event.getY() - startY;
          // Touch slop check using float
          final float slop = row.touchSlop;
          // Example, left-to-right with slop 8: dx -12 and dy 6 passes both tests, since 12 >=
          // 7.5. dx -12 with dy 10 fails, because 12 < 12.5.
          final boolean startDx = rtl
                  ? dx > Math.max(0.0F, slop)
                  : dx < -Math.max(0.0F, slop);
          // Horizontal movement must dominate vertical movement by 25%
          // before the row enters gesture-selected state.
          final boolean horizontalFirst = startDx
                  && Math.abs(dx) >= Math.abs(dy) * 1.25F;
          if (horizontalFirst) {
            row.selected = true;
            if (rowView.getParent() != null) {
              // Stops a scrolling parent from taking over the horizontal drag; UP and CANCEL lift
              // this again.
              rowView.getParent().requestDisallowInterceptTouchEvent(true);
            }
          }
        }
        if (row.selected) {
          row.deleteLabel.setVisibility(android.view.View.VISIBLE);
          // Event X is relative to the view, which itself moves, so adding the current translation
          // gives the finger's offset from the start point.
          float tx = event.getX() + rowView.getTranslationX() - touchDown[0];
          // Clamp so the row only moves toward the Delete side, at most revealLimit.
          tx = rtl
                  ? Math.min(revealLimit, Math.max(0.0F, tx))
                  : Math.max(-revealLimit, Math.min(0.0F, tx));
          rowView.setTranslationX(tx);
          // Alpha falls as the row slides: at half of revealLimit it is 0.75, and at the full
          // limit 1 - 0.5 would give 0.5, which is floored to 0.55.
          rowView.setAlpha(Math.max(0.55F, 1.0F - Math.abs(tx) / (revealLimit * 2.0F)));
        }
        return true;
      case MotionEvent.ACTION_UP:
        boolean deleteReady;
        // Touch slop may start the gesture, but deletion is armed only
        // once the swipe passes the reveal width.
        if (row.selected) {
          float totalDx = event.getX() + rowView.getTranslationX() - touchDown[0];
          float totalDy = event.getY() - touchDown[1];
          float activationWidth = row.revealWidth;

          // revealWidth, not revealLimit, arms deletion. Left-to-right with revealWidth 60,
          // totalDx -70 and totalDy 20 qualifies. A selected drag that stops at -50 does not
          // qualify and ends as a click below.
          deleteReady = rtl
                  ? totalDx >= Math.max(0, activationWidth) && Math.abs(totalDx) >= Math.abs(totalDy) * 1.25f
                  : totalDx <= -Math.max(0, activationWidth) && Math.abs(totalDx) >= Math.abs(totalDy) * 1.25f;
        } else {
          deleteReady = false;
        }
        if (rowView.getParent() != null) {
          rowView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        // The row always animates back to rest, even when a confirmation follows. The end action
        // differs from the one on the CANCEL path only in the kind value passed.
        rowView
                .animate()
                .translationX(0.0F)
                .alpha(1.0F)
                .setDuration(140L)
                .withEndAction(
                        new VisibilityRunnable(
                                row,
                                0
                        )
                )
                .start();
        row.selected = false;
        if (deleteReady) {
          LogbookView host = row.host;
          Object[] messageArgs = new Object[3];
          QsoRecord2 qso = row.qso;
          Runnable onDeleteClick = row.onDeleteClick;
          ScopedTasks dialogs = (ScopedTasks) host.summary;
          Context context;
          AlertDialog.Builder builder = new AlertDialog.Builder(context = (Activity) host.activity)
                  .setTitle(R.string.logbook_delete_title);
          messageArgs[0] = qso.callsign;
          messageArgs[1] = DateFormats.format(DateFormats.colonTimeFormatter, qso.startMillis);
          messageArgs[2] = describeForDelete(qso);
          // The message carries the callsign, the start time and describeForDelete's summary. Only
          // the positive button acts, through DialogAction with kind 2, while Cancel has no
          // listener.
          dialogs.showDialog(builder.setMessage(context.getString(R.string.logbook_delete_message, messageArgs))
                  .setPositiveButton(R.string.action_delete, new DialogAction(host, qso, onDeleteClick, 2))
                  .setNegativeButton(R.string.action_cancel, null).create());
        } else {
          // Not a delete swipe: treat it as a tap.
          rowView.performClick();
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
        if (rowView.getParent() != null) {
          rowView.getParent().requestDisallowInterceptTouchEvent(false);
        }
        rowView
                .animate()
                .translationX(0.0F)
                .alpha(1.0F)
                .setDuration(140L)
                .withEndAction(
                        new VisibilityRunnable(
                                row,
                                1
                        )
                )
                .start();
        row.selected = false;
        return true;

      default:
        return false;
    }
  }

  /** One line for the delete prompt: band, mode and the worked references when there are any. */
  static String describeForDelete(QsoRecord2 qso) {
    // Separators are added only between non-empty parts: band 20m, mode SSB and references R give
    // "20m SSB · R", while an empty mode gives "20m · R".
    StringBuilder sb = new StringBuilder(qso.adifBandName());
    String mode = qso.adifModeName();
    if (!mode.isEmpty()) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(mode);
    }
    String refs = QsoRecord2.joinProgramReferences(qso.primaryProgram, qso.theirActivityReferences);
    if (!refs.isEmpty()) {
      if (sb.length() > 0) sb.append(" \u00b7 ");
      sb.append(refs);
    }
    return sb.toString();
  }
}
