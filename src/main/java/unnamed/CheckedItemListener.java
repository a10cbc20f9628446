/*
 * Records each multi-choice toggle in the shared checked array at the clicked index, the same way
 * for every kind; the index must be within the array.
 */
package unnamed;

import android.content.DialogInterface;

public final class CheckedItemListener implements DialogInterface.OnMultiChoiceClickListener {
	public final int kind;
	public final boolean[] checked;
	public CheckedItemListener(boolean[] checked, int kind) {
		this.kind = kind;
		this.checked = checked;
	}
	@Override public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		switch (kind) {
			case 0: {
				checked[which] = isChecked;
				return;
			}
			default: {
				checked[which] = isChecked;
			}
		}
	}
}
