/*
 * Wires the submit buttons of an activation dialog: each Button passed to accept gets an
 * ActivationSubmitListener built from the fifteen values captured at construction plus that
 * button. Every listener made by one binder receives the same objects, so they share one busy
 * flag, one listener list and one dialog. The binder keeps no state of its own beyond these final
 * references.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class ButtonBinder implements Consumer {
        public final ActivationDialogController2 owner;
        public final ActivityMode logbook;
        public final EditText callField;
        public final ArrayList listeners;
        public final DialogHost activation;
        public final CheckBox uploadBox;
        public final CheckBox localBox;
        /**
         * Passed by reference to every listener this binder creates, so a busy state set through
         * one button is seen by the others.
         */
        public final AtomicBoolean busyFlag;
        public final LinearLayout buttonRow;
        public final AlertDialog dialog;
        public final Runnable onDone;
        public final AppSupport taskContext;
        public final ProgramId settings;
        public final ClockHost sessionState;
        public final ActivationHelper options;

        public ButtonBinder(ActivationDialogController2 owner,ActivityMode logbook,EditText callField,ArrayList listeners,DialogHost activation,CheckBox uploadBox,CheckBox localBox,AtomicBoolean busyFlag,LinearLayout buttonRow,AlertDialog dialog,Runnable onDone,AppSupport taskContext,ProgramId settings,ClockHost sessionState,ActivationHelper options){
            this.owner=owner;
            this.logbook=logbook;
            this.callField=callField;
            this.listeners=listeners;
            this.activation=activation;
            this.uploadBox=uploadBox;
            this.localBox=localBox;
            this.busyFlag=busyFlag;
            this.buttonRow=buttonRow;
            this.dialog=dialog;
            this.onDone=onDone;
            this.taskContext=taskContext;
            this.settings=settings;
            this.sessionState=sessionState;
            this.options=options;
        }

        @Override
        public final void accept(Object parameter) {
            // The argument must be a Button; any other object fails here with ClassCastException
            // before a listener is made.
            final Button button = (Button)parameter;
            // The button goes in between onDone and taskContext, and it is the only value not
            // taken from the binder's fields.
            final ActivationSubmitListener listener = new ActivationSubmitListener(
                this.owner, 
                this.logbook, 
                this.callField, 
                this.listeners, 
                this.activation, 
                this.uploadBox, 
                this.localBox, 
                this.busyFlag, 
                this.buttonRow, 
                this.dialog, 
                this.onDone, 
                button, 
                this.taskContext, 
                this.settings, 
                this.sessionState, 
                this.options
            );
            // Replaces any click listener the button already had.
            button.setOnClickListener(listener);
        }
    }
