/*
 * Pins the message row under the finger while the list is touched. A down event on a clickable
 * kind-3 entry cancels the pending clear task and records that entry's hash in the shared
 * TimeoutState. An up or cancel event reschedules the clear task for 350 ms later. The state,
 * clear task, list and adapter all come from the QrzLogbookPanel fields.
 */
package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * ListView that remembers the message row being touched so the delayed clear task is held off.
 */
public final class TouchListView extends ListView {
	public final QrzLogbookPanel touchState;

	public TouchListView(QrzLogbookPanel touchState, Context context) {
		super(context);
		this.touchState = touchState;
	}

	/**
	 * On press over a clickable message row, records its id; on release or cancel,
	 * reschedules the clear task.
	 */
	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
		TimeoutState touch = (TimeoutState) touchState.model;
		DispatchRunnable4 clearTask = (DispatchRunnable4) touchState.panel;
		TouchListView listV = (TouchListView) touchState.callsignCache;
		if (ev != null) {
			if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
				float x = ev.getX();
				float y = ev.getY();
				MultiViewAdapter adapter = (MultiViewAdapter) touchState.qrzService;
				int index = listV.pointToPosition((int) x, (int) y);
				if (index >= 0 && index < ((ArrayList) adapter.items).size()) {
					SpotEntry entry = (SpotEntry) ((ArrayList) adapter.items).get(index);
					int firstVisible = listV.getFirstVisiblePosition();
					// pointToPosition gives an adapter position, but getChildAt takes an index
					// among the visible children, so the first visible position is subtracted. For
					// example, position 12 with first visible position 10 is child 2.
					int visibleIndex = index - firstVisible;
					View cell = visibleIndex < 0 ? null : listV.getChildAt(visibleIndex);
					if (entry.kind == 3 && cell != null && cell.isClickable()) {
						listV.removeCallbacks(clearTask);
						touch.lastSeen = entry.hash;
						// forced is set only for a real hash; a hash of Long.MIN_VALUE leaves it
						// false, so release arms no deadline.
						touch.forced = touch.lastSeen != Long.MIN_VALUE;
						touch.deadline = 0L;
					}
				}
			} else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				long now = Clock.elapsedMillis();
				if (touch.forced) {
					touch.forced = false;
					touch.deadline = now + 350L;
				}
				listV.removeCallbacks(clearTask);
				listV.postDelayed(clearTask, 350);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
