/*
 * Builds the pieces of the LoTW backup screen and manages a single dialog at a time. Text views
 * and inputs are kept in fields once they are created, and the setters skip any field that is
 * null; reset drops them all and clears the token. showDialog shows a dialog only while token is
 * set and the activity is alive, first dismissing any current dialog; otherwise it runs the given
 * onDismiss at once. dismissCurrentDialog clears the stored dialog and callback before dismissing,
 * then runs the callback.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.List;

public final class LotwBackupDialogController {
   public final Activity activity;
   public final ThemeColors theme;
   public final PickerLauncher settings;
   public final LotwCommand startButton;
   public final LotwCommand stopButton;
   public final LotwCommand importButton;
   public final LotwActionConsumer progressBar;
   public final LotwCommand closeButton;
   public final LotwHistoryTask backupTask;
   public final LotwHistoryTask restoreTask;
   public final LotwActionConsumer listView;
   public final LotwCommand helpButton;
   public final LotwCommand retryButton;
   public final LotwSetupViewFactory dialogFactory;
   public final AppSupport buttonFactory;
   public TextView progressLabel;
   public TextView historyTitle;
   public TextView historyStatus;
   public TextView historyStatusSecondary;
   public TextView backupTitle;
   public TextView backupSubtitle;
   public TextView resultLabel;
   public EditText passwordInput;
   public EditText nameInput;
   /**
    * While this is null, showDialog shows nothing and runs the caller's callback instead.
    */
   public Object token;
   public boolean showing;
   /**
    * The dialog last passed to showDialog and its dismiss callback. dismissCurrentDialog clears
    * both together.
    */
   public AlertDialog currentDialog;
   public Runnable currentOnDismiss;

   public LotwBackupDialogController(
      Activity activity,
      ThemeColors theme,
      PickerLauncher settings,
      LotwCommand startButton,
      LotwCommand stopButton,
      LotwCommand importButton,
      LotwActionConsumer progressBar,
      LotwCommand closeButton,
      LotwHistoryTask backupTask,
      LotwHistoryTask restoreTask,
      LotwActionConsumer listView,
      LotwCommand helpButton,
      LotwCommand retryButton,
      LotwSetupViewFactory dialogFactory
   ) {
      this.activity = activity;
      this.theme = theme;
      this.settings = settings;
      this.startButton = startButton;
      this.stopButton = stopButton;
      this.importButton = importButton;
      this.progressBar = progressBar;
      this.closeButton = closeButton;
      this.backupTask = backupTask;
      this.restoreTask = restoreTask;
      this.listView = listView;
      this.helpButton = helpButton;
      this.retryButton = retryButton;
      this.dialogFactory = dialogFactory;
      // Button styling and dialog width fitting both use this helper, built from the same activity
      // and theme.
      this.buttonFactory = new AppSupport(activity, theme);
   }

   public final TextView createTextView(String text) {
      TextView view = new TextView(this.activity);
      view.setText(text);
      view.setTextColor(this.theme.primaryText);
      view.setTextSize(15.0F);
      return view;
   }

   public final void addHeading(int textId, LinearLayout layout) {
      // Headings start from createTextView, then are bolded and enlarged from 15 to 17 sp, with 20
      // px of padding above and 6 px below.
      TextView heading = this.createTextView(this.activity.getString(textId));
      heading.setTypeface(Typeface.DEFAULT_BOLD);
      heading.setTextSize(17.0F);
      heading.setPadding(0, 20, 0, 6);
      layout.addView(heading);
   }

   public final Button addButton(int textId, LinearLayout layout) {
      Button button = new Button(this.activity);
      button.setText(textId);
      Theme styler = (Theme)this.buttonFactory.secondary;
      boolean primary;
      // Only the select-backup button gets the primary style; every other label is styled as
      // secondary.
      if (textId == R.string.lotw_backup_select) {
         primary = true;
      } else {
         primary = false;
      }

      styler.styleButton(button, primary);
      layout.addView(button);
      return button;
   }

   /**
    * With 2 certificates and 6 locations, the text is the two plural strings joined by a comma,
    * one line for each of the first 4 locations, and a final line with an ellipsis for the 2 left
    * out.
    */
   public final String formatBackupSummary(BackupPayload payload) {
      Context context = this.activity;
      StringBuilder builder = new StringBuilder(
         context.getResources().getQuantityString(R.plurals.lotw_backup_certificate_count, payload.certificateCount, payload.certificateCount)
      );
      builder.append(", ")
         .append(
            context.getResources()
               .getQuantityString(R.plurals.lotw_backup_location_count, payload.locations.size(), payload.locations.size())
         );
      List locations = payload.locations;
      int shown = Math.min(4, locations.size());

      for(int i = 0; i < shown; ++i) {
         BackupLocation location = (BackupLocation)locations.get(i);
         String name = location.name;
         String detail = location.detail;
         // A location line reads name · DXCC number, then the detail when it is non-empty, then
         // notes for a protected key, a missing key or an inactive certificate, in that order.
         builder.append("\n").append(name).append(" · DXCC ").append(location.dxcc);
         if (!detail.isEmpty()) {
            builder.append(" · ").append(detail);
         }

         if (location.keyProtected) {
            builder.append(" · ").append(context.getString(R.string.lotw_backup_key_protected));
         }

         if (!location.keyPresent) {
            builder.append(" · ").append(context.getString(R.string.lotw_backup_key_missing));
         }

         if (!location.active) {
            builder.append(" · ").append(context.getString(R.string.lotw_backup_certificate_inactive));
         }
      }

      if (locations.size() > shown) {
         builder.append("\n…");
      }

      return builder.toString();
   }

   public final void setProgressText(String text) {
      if (this.progressLabel != null) {
         this.progressLabel.setText(text);
      }
   }

   public final void setHistoryStatus(String status) {
      // status must not be null. The scan moves by code point, so a surrogate pair counts as one
      // character. For example, "  \t" reaches the end and is replaced by the idle text, while "
      // x" stops at x and is kept unchanged, leading space included.
      int length = status.length();
      int offset = 0;

      // Blank or whitespace-only status falls back to the idle text.
      while(true) {
         if (offset >= length) {
            status = this.activity.getString(R.string.lotw_history_status_idle);
            break;
         }

         int codePoint = status.codePointAt(offset);
         if (!Character.isWhitespace(codePoint)) {
            break;
         }

         offset += Character.charCount(codePoint);
      }

      // Both status views get the same text, and either one may be absent.
      if (this.historyStatus != null) {
         this.historyStatus.setText(status);
      }

      if (this.historyStatusSecondary != null) {
         this.historyStatusSecondary.setText(status);
      }
   }

   public final void setResultText(String text) {
      // The password field is cleared whenever a result is shown, before the result text is set.
      if (this.passwordInput != null) {
         this.passwordInput.setText("");
      }

      if (this.resultLabel != null) {
         this.resultLabel.setText(text);
      }
   }

   public final void reset() {
      // token is cleared first, so any showDialog that follows runs its callback instead of
      // showing a dialog.
      this.token = null;

      try {
         this.dismissCurrentDialog();
      } finally {
         this.backupTitle = null;
         this.backupSubtitle = null;
         this.progressLabel = null;
         this.resultLabel = null;
         this.historyStatus = null;
         this.historyStatusSecondary = null;
         this.historyTitle = null;
         this.nameInput = null;
         EditText password = this.passwordInput;
         if (password != null) {
            password.setText("");
         }

         this.passwordInput = null;
      }
   }

   public final void showDialog(AlertDialog dialog, Runnable onDismiss) {
      // If the token is null or the activity is finishing or destroyed, no dialog is shown and
      // onDismiss runs right away, so onDismiss must not be null on that path.
      if (this.token != null) {
         Activity activity = this.activity;
         if (!activity.isFinishing() && !activity.isDestroyed()) {
            // The previous dialog is dismissed, and its callback run, before the new one becomes
            // current.
            this.dismissCurrentDialog();
            this.currentDialog = dialog;
            this.currentOnDismiss = onDismiss;
            dialog.setOnDismissListener(new DialogDismissListener(this, dialog, onDismiss, 2));

            try {
               dialog.show();
               // Width fitting runs only after show has returned.
               this.buttonFactory.fitDialogWidth(dialog, 560);
               return;
            } catch (LinkageError | RuntimeException e) {
               // If show or the fitting fails, the new dialog is dismissed through the stored
               // fields, which also runs onDismiss. The progress label then reports that the
               // confirmation is unavailable, and the exception is not rethrown.
               this.dismissCurrentDialog();
               this.setProgressText(activity.getString(R.string.workspace_confirmation_unavailable));
               return;
            }
         }
      }

      onDismiss.run();
   }

   public final void dismissCurrentDialog() {
      AlertDialog dialog = this.currentDialog;
      Runnable onDismiss = this.currentOnDismiss;
      // The fields are cleared before dismiss, so a callback that calls back into this controller
      // finds no current dialog. If dismiss throws, the callback still runs once and the error is
      // rethrown.
      this.currentDialog = null;
      this.currentOnDismiss = null;
      if (dialog != null) {
         try {
            dialog.dismiss();
         } catch (Throwable e) {
            if (onDismiss != null) {
               onDismiss.run();
            }

            throw e;
         }
      }

      if (onDismiss != null) {
         onDismiss.run();
      }
   }
}
