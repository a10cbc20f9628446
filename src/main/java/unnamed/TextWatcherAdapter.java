/*
 * Text watcher whose behaviour depends on kind. Kind 0 sets up a scroll-view listener once after
 * the first edit. Kinds 1 and 2 run a task on each change. Any other kind clears a message view.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ScrollView;
import android.widget.TextView;

public final class TextWatcherAdapter implements TextWatcher
{
	public final int kind;
	public final Object target;

	public TextWatcherAdapter(final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	private void handleEditableFirst(final Editable s) {
	}

	private void handleEditableSecond(final Editable s) {
	}

	private void handleEditableThird(final Editable s) {
	}

	private void handleSequenceFirst(final CharSequence s, final int start, final int before, final int count) {
	}

	private void handleSequenceSecond(final CharSequence s, final int start, final int before, final int count) {
	}

	private void handleSequenceThird(final CharSequence s, final int start, final int count, final int after) {
	}

	private void handleSequenceFourth(final CharSequence s, final int start, final int before, final int count) {
	}

	private void handleSequenceFifth(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		switch (this.kind) {
		case 0: {
			final DeferredTask2 field = (DeferredTask2) this.target;
			// The done flag makes the listener setup happen only once, however many edits follow.
			if (!field.done) {
				field.done = true;
				final ScrollView sv = (ScrollView) field.target;
				final SwitchTask decider = new SwitchTask(1, field, sv);
				// One listener object is registered for both pre-draw and attach-state events,
				// with the SwitchTask as its action. It is kept in field.owner so it can be
				// reached again later.
				final ScrollPreDrawListener pl = new ScrollPreDrawListener(sv, decider);
				sv.getViewTreeObserver().addOnPreDrawListener(pl);
				sv.addOnAttachStateChangeListener(pl);
				field.owner = pl;
			}
			return;
		}
		default: {
			return;
		}
		}
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		switch (this.kind) {
		case 0: {
			return;
		}
		case 1: {
			((FilteredTask) this.target).run();
			return;
		}
		case 2: {
			((Runnable[]) this.target)[0].run();
			return;
		}
		// Any kind other than 0, 1 or 2 treats target as the QRZ logbook form and clears its key
		// check message on every edit. A null message view is skipped.
		default: {
			final TextView messageView = (TextView) ((QrzPanel) this.target).sharedFlag;
			if (messageView != null) {
				messageView.setText("");
			}
			return;
		}
		}
	}
}
