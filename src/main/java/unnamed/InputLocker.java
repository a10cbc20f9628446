/*
 * Disables the EditText and Spinner views in a dialog's view tree, remembering each one's prior
 * enabled state, and posts work to the activity's UI thread. The closed and pending atomics are
 * updated both by the posting path and by close().
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class InputLocker implements AutoCloseable {
   public final Activity activity;
   public final AlertDialog dialog;
   public final LinearLayout container;
   public final QsoBuilder session;
   public final SwitchedCallback config;
   public final Consumer onResult;
   public final IdentityHashMap savedEnabled = new IdentityHashMap();
   public final AtomicBoolean closed = new AtomicBoolean();
   public final AtomicReference pending = new AtomicReference();
   public final ViewAttachListener attachListener;

   public InputLocker(Activity activity, AlertDialog dialog, LinearLayout container, QsoBuilder session, SwitchedCallback config, Consumer onResult) {
      // The listener is built first and is handed this locker; close() detaches it from the
      // dialog's decor view.
      this.attachListener = new ViewAttachListener(2, this);
      this.activity = activity;
      this.dialog = dialog;
      this.container = container;
      this.session = session;
      this.config = config;
      this.onResult = onResult;
   }

   @Override
   public final void close() {
      this.closed.set(true);
      this.pending.set((Object)null);
      this.savedEnabled.clear();
      this.dialog.getWindow().getDecorView().removeOnAttachStateChangeListener(this.attachListener);
   }

   public final void disableInputs(View view) {
      // The two checks are independent, so a Spinner, which is itself a ViewGroup, is both
      // recorded and descended into. A second call records false for views the first call already
      // disabled, overwriting their saved true.
      if (view instanceof EditText || view instanceof Spinner) {
         Boolean wasEnabled = view.isEnabled();
         this.savedEnabled.put(view, wasEnabled);
         view.setEnabled(false);
      }

      if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup)view;

         for (int i = 0; i < group.getChildCount(); ++i) {
            this.disableInputs(group.getChildAt(i));
         }
      }
   }

   public final void postOnUiThread(Object value, EditAck ack) {
      // If building or posting the task throws, the catch loops on compare-and-set until pending
      // is cleared or holds a different value, so a value stored in the meantime by another call
      // is left alone.
      try {
         TaskRunnable4 task = new TaskRunnable4(this, value, ack, 12);
         this.activity.runOnUiThread(task);
      } catch (RuntimeException | LinkageError e) {
         // Clear the pending value only while it is still this one
         while(!this.pending.compareAndSet(value, (Object)null) && this.pending.get() == value) {
            ;
         }

         this.closed.set(true);
      }
   }
}
