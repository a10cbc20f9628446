/*
 * Click listener for the radio panel whose behaviour depends on action. Action 0 opens a dialog
 * for typing a new dial frequency in MHz, and any other value shows the waterfall page. Each path
 * first records the tap through logTap, with a label for its control.
 */
package unnamed;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.belleto.app.MainActivity;
import app.belleto.app.MainPanelController;
import app.belleto.app.R;

public final class ClickActionHandler implements View.OnClickListener {
   public final int action;
   public final RadioPanelController screen;

   public ClickActionHandler(RadioPanelController screen, int action) {
      this.action = action;
      this.screen = screen;
   }

   @Override
   public final void onClick(View view) {
      switch (this.action) {
         case 0: {
            RadioPanelController panel = this.screen;
            panel.logTap("radio-frequency");
            MainPanelController controller = panel.host;
            MainActivity activity = controller.host.activity;
            // While the guard refuses, only a toast appears and no dialog opens. The frequency may
            // change only while the radio is in receive (as the CAT setFrequency requires).
            if (activity.radioSession.getMode() != ConnectionState.RX) {
               Toast.makeText(activity, R.string.frequency_change_blocked, Toast.LENGTH_LONG).show();
               return;
            }

            // The shared callsignEdit field is reused as the frequency input and prefilled with
            // the current dial frequency in MHz. frequencyEditing is set before the dialog opens.
            MainViewHolder views = activity.views;
            views.callsignEdit.setText(BelletoUtils.formatFrequencyMhz(controller.host.dialFrequencyHz()));
            activity.frequencyEditing = true;
            DialogManager dialogManager = views.statusPanel;
            EditText input = views.callsignEdit;
            // An Android view may have only one parent, so the field is detached from wherever it
            // sat before it is added to the new layout. Without this, addView would throw.
            DialogManager.detachFromParent(input);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(controller.getDimen(12), controller.getDimen(8), controller.getDimen(12), controller.getDimen(8));
            layout.setBackgroundColor(views.colorPalette.surfaceAlt);
            String title = activity.getString(R.string.frequency_in_mhz);
            SwrSweepDialog viewFactory = views.sessionPanel;
            // The label gets size 13 and the secondary colour both from createLabel and again
            // explicitly, then bold type and its own padding.
            TextView label = viewFactory.createLabel(13, viewFactory.theme.secondaryText);
            label.setText(title);
            label.setTextSize(13.0F);
            label.setTextColor(viewFactory.theme.secondaryText);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setPadding(viewFactory.dpToPx(2), viewFactory.dpToPx(10), viewFactory.dpToPx(2), viewFactory.dpToPx(4));
            layout.addView(label);
            layout.addView(views.callsignEdit);
            TextView help = controller.createLabel(activity.getString(R.string.frequency_input_help));
            help.setTextColor(views.colorPalette.secondaryText);
            help.setPadding(controller.getDimen(2), controller.getDimen(6), controller.getDimen(2), 0);
            layout.addView(help);
            // Both buttons get null listeners here, so what happens on Set or Cancel is left to
            // the two objects passed to showDialog.
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.set_frequency_title)
                  .setView(layout).setPositiveButton(R.string.set, null)
                  .setNegativeButton(R.string.action_cancel, null).create();
            views.statusPanel.showDialog(dialog, new SwitchTask(15, controller, dialog), new ActionListener(controller, 2));
            return;
         }
         default: {
            // Every action other than 0 lands here.
            RadioPanelController panel = this.screen;
            panel.logTap("waterfall");
            panel.host.host.activity.views.mapLayer.show(PageType.WATERFALL);
            return;
         }
      }
   }
}
