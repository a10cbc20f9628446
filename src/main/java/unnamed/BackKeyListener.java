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
      // The Back key is consumed on both press and release, so the dialog's default
      // handling never runs.
      if (keyCode != KeyEvent.KEYCODE_BACK) {
         return false;
      } else {
         // The action fires only on release.
         if (event.getAction() == KeyEvent.ACTION_UP) {
            this.dismissAction.run();
         }

         return true;
      }
   }
}
