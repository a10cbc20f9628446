/*
 * Handles check changes for two unrelated screens, chosen by kind. With kind 0 it saves a changed
 * upload default (QRZ, ClubLog or LoTW) for the activation's program, and may resend the upload
 * selection for an active activation. With any other kind it switches a grid-square field between
 * four and six characters. Target and view are cast to the types each branch expects, so a
 * mismatch fails at the first change.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;

import java.util.Locale;

public final class CheckChangeListener2 implements CompoundButton.OnCheckedChangeListener {
        /**
         * 0 selects the upload-default branch; every other value, including negatives, falls to
         * the grid branch.
         */
        public final int kind;
        public final Object target;
        public final TextView view;

        public CheckChangeListener2(Object target,TextView view,int kind){
            this.kind=kind;
            this.target=target;
            this.view=view;
        }

        @Override
        public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            switch(kind){
                case 0: {
                    final QsoCompletionController controller = (QsoCompletionController)target;
                    final CheckBox checkBox = (CheckBox)view;
                    // The LoTW box, compared by identity with the changed box below.
                    final CheckBox counter = controller.lotwCheckbox;
                    final CheckBox clubLogBox = controller.clublogCheckbox;
                    final CheckBox qrzBox = controller.qrzCheckbox;
                    final AppSupport support = controller.support;
                    final ProgramId program = controller.currentActivation.program;
                    final ActivityBinding binding = controller.workflow;
                    // Only changes made while the box is pressed and enabled are acted on, so
                    // setChecked calls from code leave the saved defaults alone.
                    if (compoundButton.isPressed() && checkBox.isEnabled()) {
                        // The QRZ default is saved without checking a result, so only ClubLog and
                        // LoTW failures are reported.
                        if (checkBox == qrzBox) {
                            binding.setQrzDefault(program, checked);
                        } else if (checkBox == clubLogBox && !binding.setClubLogDefault(program, checked)) {
                            support.interfaceLost("ClubLog activation default could not be saved.");
                        }
                        else if (checkBox == counter && !binding.setLotwDefault(program, checked)) {
                            support.interfaceLost("LoTW activation default could not be saved.");
                        }
                        // Built from all three boxes as they stand now, in the order QRZ, ClubLog,
                        // LoTW, not only from the one that changed.
                        final StatusFlags intent = new StatusFlags(qrzBox.isChecked(), clubLogBox.isChecked(), counter.isChecked());
                        final ActivationController activationController = ((MainActivityBridge)support.primary).activity.activationController;
                        final MainActivityBridge bridge = ((MainActivityBridge)activationController.host);
                        final MainActivity activity = bridge.activity;
                        final Activation activation = ((ActivityBinding)activity.services.activations).activeActivation();
                        if (!activationController.rejectIfBusy()) {
                            // The selection is resent only for an active activation with no
                            // contacts yet. An active one with contacts gets a message, and a
                            // missing or inactive one gets nothing.
                            if(activation != null && activation.isActive() && ((ActivityBinding)activity.services.activations).activationContacts(activation).isEmpty()) {
                                activationController.active=true;
                                ((SettingsTaskRunner)(activationController.detail)).execute("activation-upload-selection", new CallableTask(0, activationController, intent), new ActivationUploadCallback(activationController, 0), new ActivationUploadCallback(activationController, 1));
                            }
                            else if(activation!=null && activation.isActive()) {
                                bridge.showMessage("Upload selections are locked after the first local QSO.");
                            }
                        }
                    }
                    break;
                }
                default: {
                    final RuntimeServiceHub ic = (RuntimeServiceHub)target;
                    final EditText text = (EditText)view;
                    final MainPanelController panel = ((RadioPanelController) ic.collaborator).host;
                    // Checked asks for six characters, unchecked for four.
                    final int maxLength = checked ? 6 : 4;
                    // With a radio link the field is replaced by the station grid at that length.
                    // Without one, only the four-character case edits the text: " ab12cd" becomes
                    // "AB12CD" after trim and upper-case and is cut to "AB12". Text shorter than
                    // four characters is left as typed, and checking the box leaves the field
                    // unchanged.
                    if (panel.hasRadioLink()) {
                        text.setText(((ActivityBinding) panel.host.activity.services.station).gridSquare(maxLength));
                    } else if (maxLength == 4) {
                        String grid = text.getText().toString().trim().toUpperCase(Locale.US);
                        if (grid.length() >= 4) {
                            text.setText(grid.substring(0, 4));
                        }
                    }
                    break;
                }
            }
        }
    }
