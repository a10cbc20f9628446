/*
 * Turns an item chosen from a list into a selection on an activation dialog. It captures the
 * adapter, the item array, the row list and the input, label and button views when built. On each
 * accepted item it hands them, with the item cast to ActivationRecord, to the owner's reporter.
 * Both kind values behave the same.
 */
package unnamed;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ItemConsumer implements Consumer
{
	public final int kind;
	public final ActivationDialogController2 owner;
	public final ProgramId adapter;
	public final ActivationRecord[] items;
	public final ArrayList rows;
	public final EditText input;
	public final TextView label;
	public final Button button;

	public ItemConsumer(final ActivationDialogController2 owner, final ProgramId adapter, final ActivationRecord[] items, final ArrayList rows, final EditText input, final TextView label, final Button button, final int kind) {
		this.kind = kind;
		this.owner = owner;
		this.adapter = adapter;
		this.items = items;
		this.rows = rows;
		this.input = input;
		this.label = label;
		this.button = button;
	}

	@Override
	public final void accept(final Object item) {
		switch (this.kind) {
		case 0: {
			final ActivationRecord it = (ActivationRecord) item;
			// Passing any object that is not an ActivationRecord fails here with a
			// ClassCastException.
			this.owner.reporter.applySelection(it, this.adapter, this.items, this.rows, this.input, this.label, this.button);
			return;
		}
		default: {
			final ActivationRecord it2 = (ActivationRecord) item;
			this.owner.reporter.applySelection(it2, this.adapter, this.items, this.rows, this.input, this.label, this.button);
			return;
		}
		}
	}
}
