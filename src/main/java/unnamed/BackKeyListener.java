package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
   public final TaskRunnable4 dismissAction;

   public BackKeyListener(TaskRunnable4 dismissAction) {
      this.dismissAction = dismissAction;
   }

   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      // Key 4 is the Back key. It is consumed on both press and release, so the dialog's default
      // handling never runs.
      if (keyCode != 4) {
         return false;
      } else {
         // The action fires only on release (action 1).
         if (event.getAction() == 1) {
            this.dismissAction.run();
         }

         return true;
      }
   }
}
