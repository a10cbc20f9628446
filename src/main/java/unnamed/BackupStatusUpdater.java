/*
 * Puts the "LoTW backup saved" text, filled with a summary of the given payload, into the backup
 * dialog's title view on the controller held by the host.
 */
package unnamed;

import android.widget.TextView;

import app.belleto.app.R;

public final class BackupStatusUpdater implements Runnable {
   public final BackupPayload item;
   public final int kind;
   public final RadioOperatingController host;

   public BackupStatusUpdater(RadioOperatingController host, BackupPayload item, int kind) {
      this.kind = kind;
      this.host = host;
      this.item = item;
   }

   public final void run() {
      switch(this.kind) {
      case 0: {
         LotwBackupDialogController controller = (LotwBackupDialogController)this.host.fourth;
         TextView title = controller.backupTitle;
         // A null title view means the dialog's view is not there, so nothing is updated.
         if (title != null) {
            String summary = controller.formatBackupSummary(this.item);
            Object[] args = new Object[]{summary};
            title.setText(controller.activity.getString(R.string.lotw_backup_saved, args));
         }
         break;
      }
      // Every kind other than 0 runs the same update as kind 0.
      default: {
         LotwBackupDialogController controller = (LotwBackupDialogController)this.host.fourth;
         TextView title = controller.backupTitle;
         if (title != null) {
            String summary = controller.formatBackupSummary(this.item);
            Object[] args = new Object[]{summary};
            title.setText(controller.activity.getString(R.string.lotw_backup_saved, args));
            return;
         }
         break;
      }
      }

   }
}
