/*
 * Reacts to the outcome of a manual contact save, but only while the save is still flagged, its
 * progress dialog is showing and the view's task scope is open. When it acts, it first re-enables
 * the save button and the form, then shows a toast built from the outcome. For codes 1 and 2 it
 * empties every input, resets the shared flag and value arrays and draws a new session id, so the
 * next contact starts from a blank form. For any other code it opens the details section if the
 * affected field sits inside it, and for code 3 it also puts the message on that field. The
 * one-element arrays are passed in by reference, so any other holder of the same array sees the
 * writes made here.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Holds the views and one-element flag and value arrays of the manual entry form, so that accept
 * can update them when the outcome arrives.
 */
public final class ManualQsoSaveHandler implements Consumer {
  public final LogbookView host;
  /**
   * Element 0 must be true for accept to do anything; it is checked together with the progress
   * dialog and the task scope.
   */
  public final boolean[] savingFlag;
  public final AlertDialog progressDialog;
  public final boolean[] completedFlag;
  public final Button saveButton;
  public final LinearLayout formLayout;
  public final Button resetButton;
  /**
   * Shared form state: start is incremented on each successful reset, active controls the reset
   * button, and visible decides whether runnables[0] runs after a reset.
   */
  public final Range state;
  /**
   * Maps a QsoField to the view that edits it; used to find the field to reveal and the field to
   * mark.
   */
  public final EnumMap fieldsByView;
  public final LinearLayout detailsLayout;
  public final Button detailsToggle;
  public final Action onReset;
  /**
   * Element 0 receives a fresh random UUID on each successful reset.
   */
  public final String[] sessionIds;
  public final Runnable onSuccess;
  public final EditText callsignInput;
  /**
   * Element 0 is true only while the name, notes and serial inputs are being cleared.
   */
  public final boolean[] clearedFlag;
  public final EditText nameInput;
  public final EditText notesInput;
  public final EditText serialInput;
  public final boolean[] flagA;
  public final boolean[] flagB;
  public final boolean[] flagC;
  public final String[] valuesA;
  public final String[] valuesB;
  public final String[] valuesC;
  public final TextView statusText;
  public final EditText historyInput;
  public final LinkedHashMap extraFieldsById;
  public final boolean[] extraFlags;
  public final EditText extraInputA;
  public final EditText extraInputB;
  public final EditText extraInputC;
  public final EditText extraInputD;
  public final boolean[] lockFlagA;
  public final boolean[] lockFlagB;
  public final boolean[] lockFlagC;
  public final boolean[] lockFlagD;
  public final boolean[] lockFlagE;
  public final SelectAllEditText labelA;
  public final SelectAllEditText labelB;
  public final RadioMode signalReport;
  public final Runnable[] runnables;

  /**
   * Stores references only, so the views and arrays stay shared with the caller.
   */
  public ManualQsoSaveHandler(LogbookView host, boolean[] savingFlag, AlertDialog progressDialog, boolean[] completedFlag, Button saveButton, LinearLayout formLayout, Button resetButton, Range state, EnumMap fieldsByView, LinearLayout detailsLayout, Button detailsToggle, Action onReset, String[] sessionIds, Runnable onSuccess, EditText callsignInput, boolean[] clearedFlag, EditText nameInput, EditText notesInput, EditText serialInput, boolean[] flagA, boolean[] flagB, boolean[] flagC, String[] valuesA, String[] valuesB, String[] valuesC, TextView statusText, EditText historyInput, LinkedHashMap extraFieldsById, boolean[] extraFlags, EditText extraInputA, EditText extraInputB, EditText extraInputC, EditText extraInputD, boolean[] lockFlagA, boolean[] lockFlagB, boolean[] lockFlagC, boolean[] lockFlagD, boolean[] lockFlagE, SelectAllEditText labelA, SelectAllEditText labelB, RadioMode signalReport, Runnable[] runnables) {
    this.host = host;
    this.savingFlag = savingFlag;
    this.progressDialog = progressDialog;
    this.completedFlag = completedFlag;
    this.saveButton = saveButton;
    this.formLayout = formLayout;
    this.resetButton = resetButton;
    this.state = state;
    this.fieldsByView = fieldsByView;
    this.detailsLayout = detailsLayout;
    this.detailsToggle = detailsToggle;
    this.onReset = onReset;
    this.sessionIds = sessionIds;
    this.onSuccess = onSuccess;
    this.callsignInput = callsignInput;
    this.clearedFlag = clearedFlag;
    this.nameInput = nameInput;
    this.notesInput = notesInput;
    this.serialInput = serialInput;
    this.flagA = flagA;
    this.flagB = flagB;
    this.flagC = flagC;
    this.valuesA = valuesA;
    this.valuesB = valuesB;
    this.valuesC = valuesC;
    this.statusText = statusText;
    this.historyInput = historyInput;
    this.extraFieldsById = extraFieldsById;
    this.extraFlags = extraFlags;
    this.extraInputA = extraInputA;
    this.extraInputB = extraInputB;
    this.extraInputC = extraInputC;
    this.extraInputD = extraInputD;
    this.lockFlagA = lockFlagA;
    this.lockFlagB = lockFlagB;
    this.lockFlagC = lockFlagC;
    this.lockFlagD = lockFlagD;
    this.lockFlagE = lockFlagE;
    this.labelA = labelA;
    this.labelB = labelB;
    this.signalReport = signalReport;
    this.runnables = runnables;
  }

  @Override
  public final void accept(Object result) {
    // The outcome that AppSupport.projectQso hands on: count is the check's code, format the field.
    ExchangeSpec validationResult = (ExchangeSpec) result;
    ActivityHolder activityHolder = (ActivityHolder) host.helper;
    Activity hostActivity = (Activity) host.host;
    // If any of the three checks fails, the outcome is dropped and the form is left exactly as it
    // was.
    if (savingFlag[0] && progressDialog.isShowing() && !((ScopedTasks) host.summary).isClosed()) {
      completedFlag[0] = false;
      saveButton.setEnabled(true);
      ActivationUtils.setEnabledRecursive(formLayout, true);
      // Reset stays disabled while state.active is true.
      resetButton.setEnabled(!state.active);
      String message = StationUtils.manualQsoMessage(hostActivity, validationResult);
      Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
      int code = validationResult.count;
      QsoField field = validationResult.format;
      // codes 1 and 2 clear the form for the next contact
      if (code == 1 || code == 2) {
        onReset.run();
        String sessionId;
        // The new session id is drawn while holding the lock on the QrzCredentials object.
        synchronized ((QrzCredentials) activityHolder.secondary) {
          sessionId = UUID.randomUUID().toString();
        }
        sessionIds[0] = sessionId;
        // start goes up by one for each reset, and active is cleared so that the reset button can
        // be enabled.
        ++state.start;
        state.active = false;
        resetButton.setEnabled(true);
        // onSuccess is optional; a null value is skipped.
        if (onSuccess != null) {
          onSuccess.run();
        }

        callsignInput.setText("");
        clearedFlag[0] = true;
        nameInput.setText("");
        notesInput.setText("");
        serialInput.setText("");
        clearedFlag[0] = false;
        flagA[0] = false;
        flagB[0] = false;
        flagC[0] = false;
        valuesA[0] = "";
        valuesB[0] = "";
        valuesC[0] = "";
        statusText.setText(R.string.manual_qso_qrz_prompt);
        historyInput.setText("");
        for (EditText extraField : (Collection<EditText>) extraFieldsById.values()) {
          extraField.setText("");
        }

        // extraFlags[0] is true only while the four UTC inputs are refilled with the committer's
        // current time.
        extraFlags[0] = true;
        LogbookView.fillUtcFields(extraInputA, extraInputB, extraInputC, extraInputD, ((QsoCommitter) activityHolder.primary).host.now());
        extraFlags[0] = false;
        // lockFlagA to lockFlagD are cleared, while lockFlagE is held true only around the two
        // report resets below.
        lockFlagA[0] = false;
        lockFlagB[0] = false;
        lockFlagC[0] = false;
        lockFlagD[0] = false;
        lockFlagE[0] = true;
        String defaultReport;
        // Voice modes get 59 as the default report in both report fields, while a null or
        // non-voice mode leaves both empty.
        if (signalReport != null && signalReport.isVoice()) {
          defaultReport = "59";
        } else {
          defaultReport = "";
        }

        labelA.setText(defaultReport);
        labelB.setText(defaultReport);
        lockFlagE[0] = false;
        // runnables[0] runs only when state.visible is false.
        if (!state.visible) {
          runnables[0].run();
        }

        callsignInput.requestFocus();
        return;
      }

      // The field may have no view in the map; in that case nothing is revealed or marked.
      View fieldView = (View) fieldsByView.get(field);
      if (fieldView != null) {
        View parent = fieldView;
        // expand the details section when the field lives inside it
        while (parent != null) {
          if (parent == detailsLayout) {
            detailsLayout.setVisibility(View.VISIBLE);
            detailsToggle.setText(R.string.manual_qso_less_details);
            break;
          }

          // Walks up through the parents until it reaches detailsLayout or a parent that is not a
          // View, such as the view root.
          ViewParent next = parent.getParent();
          if (next instanceof View) {
            parent = (View) next;
            continue;
          }
          parent = null;
        }
      }

      // code 3 marks the field the result refers to
      if (code == 3) {
        fieldView = (View) fieldsByView.get(field);
        if (fieldView != null) {
          fieldView.requestFocus();
          // An EditText shows the message as an inline error; any other view only gets it as its
          // content description.
          if (fieldView instanceof EditText) {
            ((EditText) fieldView).setError(message);
            return;
          }
          fieldView.setContentDescription(message);
          return;
        }
      }
    }
  }
}
