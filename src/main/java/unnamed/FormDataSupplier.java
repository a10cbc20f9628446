/*
 * Builds a LogbookSnapshot from the current state of a logbook form each time get is called. It
 * reads text fields, two spinners, single-element arrays and a map of per-activity tag fields.
 * Nothing is cached: each call reads the live widgets and holders again. The one-element arrays
 * are holders that code outside this class can update, so get reports whatever they contain at
 * call time, not at construction.
 */
package unnamed;

import android.widget.EditText;
import android.widget.Spinner;

import java.util.LinkedHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class FormDataSupplier implements Supplier {
	public final ContextBridge profile;

	/**
	 * Only element 0 is read. The array acts as a mutable holder whose content may change after
	 * this supplier is built.
	 */
	public final String[] nameArray;

	public final EditText startFrequencyField, stopFrequencyField, stepField, bandField, spanField;

	public final Spinner modeSpinner, unitSpinner;

	public final EditText noteField, labelField;

	public final SelectAllEditText startSelector, stopSelector;

	public final EditText extraField, commentField;
	public final String[] modeValues;

	public final String[] unitValues;

	/**
	 * The iteration order of this map sets the order of the tags in the snapshot's map.
	 */
	public final LinkedHashMap<ActivityMode, EditText> tagFields;
	/**
	 * Like nameArray, each flag array is read only at index 0, when get runs.
	 */
	public final boolean[] flagD;
	public final boolean[] flagE;
	public final boolean[] flagC;
	public final boolean[] flagB;
	public final boolean[] flagA;

	/**
	 * The parameter order differs from the field order: unitValues comes before modeValues and the
	 * flags arrive A to E. The fields are assigned by name, so reordering the parameters here does
	 * not change what get passes on.
	 */
	public FormDataSupplier(ContextBridge profile, String[] nameArray, EditText startFrequencyField, EditText stopFrequencyField, EditText stepField,
			EditText bandField, EditText spanField, Spinner modeSpinner, Spinner unitSpinner, EditText noteField,
			EditText labelField, SelectAllEditText startSelector, SelectAllEditText stopSelector, EditText extraField,
			String[] unitValues, String[] modeValues, EditText commentField, LinkedHashMap<ActivityMode, EditText> tagFields,
			boolean[] flagA, boolean[] flagB, boolean[] flagC, boolean[] flagD, boolean[] flagE) {
		this.profile = profile;
		this.nameArray = nameArray;
		this.startFrequencyField = startFrequencyField;
		this.stopFrequencyField = stopFrequencyField;
		this.stepField = stepField;
		this.bandField = bandField;
		this.spanField = spanField;
		this.modeSpinner = modeSpinner;
		this.unitSpinner = unitSpinner;
		this.noteField = noteField;
		this.labelField = labelField;
		this.startSelector = startSelector;
		this.stopSelector = stopSelector;
		this.extraField = extraField;
		this.unitValues = unitValues;
		this.modeValues = modeValues;
		this.commentField = commentField;
		this.tagFields = tagFields;
		this.flagA = flagA;
		this.flagB = flagB;
		this.flagC = flagC;
		this.flagD = flagD;
		this.flagE = flagE;
	}

	/**
	 * Each widget's text is turned into a String when this runs, so later edits to the fields do
	 * not alter a snapshot that was already returned.
	 */
	@Override
	public final Object get() {
		// Spinner positions index RadioMode.supported() and Band.values() directly, so each spinner's
		// items must be in the same order, and a spinner with no selection (position -1) throws.
		// Tags are keyed by ActivityMode.id in tagFields order; if two keys share an id, the later
		// field's text wins.
		return new LogbookSnapshot(profile, nameArray[0], startFrequencyField.getText().toString(), stopFrequencyField.getText().toString(),
				stepField.getText().toString(), bandField.getText().toString(), spanField.getText().toString(), RadioMode.supported()[modeSpinner.getSelectedItemPosition()],
				Band.values()[unitSpinner.getSelectedItemPosition()], noteField.getText().toString(), labelField.getText().toString(), startSelector.getText().toString(),
				stopSelector.getText().toString(), extraField.getText().toString(), unitValues[0], modeValues[0], commentField.getText().toString(),
				tagFields.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().id, e -> e.getValue().getText().toString(), (a, b) -> b,
						LinkedHashMap::new)),
				flagA[0], flagB[0], flagC[0], flagD[0], flagE[0]
		);
	}
}
