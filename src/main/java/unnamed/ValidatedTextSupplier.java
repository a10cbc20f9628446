/*
 * Reads the input's text on every call. When the mode's matcher accepts the whole text, it returns
 * the matcher's split list; otherwise it returns the shared immutable empty list.
 */
package unnamed;

import android.widget.EditText;

import java.util.Collections;
import java.util.function.Supplier;

public final class ValidatedTextSupplier implements Supplier {
	public final ActivityMode mode;
	public final EditText input;
	public ValidatedTextSupplier(ActivityMode mode, EditText input) {
		this.mode = mode;
		this.input = input;
	}
	@Override public final Object get() {
		final CommandMatcher matcher = mode.matcher;
		final EditText input = this.input;
		return matcher.matchesAll(input.getText().toString()) ? CommandMatcher.splitList(input.getText().toString()) : Collections.EMPTY_LIST;
	}
}
