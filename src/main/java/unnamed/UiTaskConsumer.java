/*
 * One consumer class serves several callbacks, chosen by kind. Kind 1 passes the string to
 * QrzLogbookWorker.logEvent, and kinds 0, 2, 3 and 4 only cast the value to their type. Any other
 * kind logs the value as a Throwable error. A value of the wrong type throws ClassCastException.
 */
package unnamed;

import android.util.Log;

import app.belleto.app.QrzLogbookWorker;

import java.util.List;
import java.util.function.Consumer;

public final class UiTaskConsumer implements Consumer {
	public final int kind;
	public UiTaskConsumer(int kind) {
		this.kind = kind;
	}
	@Override public final void accept(Object v) {
		switch (kind) {
			case 0: {
				final Outcome outcome = (Outcome) v;
				return;
			}
			case 1: {
				final String message = (String) v;
				QrzLogbookWorker.logEvent(message);
				return;
			}
			case 2: {
				final RetentionResult retention = (RetentionResult) v;
				return;
			}
			case 3: {
				final DecodeAction action = (DecodeAction) v;
				return;
			}
			case 4: {
				final List list = (List) v;
				return;
			}
			default: {
				final Throwable t = (Throwable) v;
				Log.e("BelleTo", "Periodic UI work failed", t);
			}
		}
	}
}
