/*
 * Handles one pick in a sequence of activation location prompts. It records the chosen reference,
 * can save a remembered mapping for the station, then asks DecodeQueue for the next prompt. The
 * selected list is shared across the whole sequence and grows by one on each click.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

public final class RememberLocationClickListener implements DialogInterface.OnClickListener {
   public final DecodeQueue owner;
   public final ArrayList selected;
   public final SnapshotConfig source;
   public final CheckBox rememberCheckBox;
   public final ActivationRecord station;
   public final Spinner containmentSpinner;
   public final ArrayList entries;
   public final int index;
   public final ResultConsumer done;

   public RememberLocationClickListener(
      DecodeQueue owner,
      ArrayList selected,
      SnapshotConfig source,
      CheckBox rememberCheckBox,
      ActivationRecord station,
      Spinner containmentSpinner,
      ArrayList entries,
      int index,
      ResultConsumer done
   ) {
      this.owner = owner;
      this.selected = selected;
      this.source = source;
      this.rememberCheckBox = rememberCheckBox;
      this.station = station;
      this.containmentSpinner = containmentSpinner;
      this.entries = entries;
      this.index = index;
      this.done = done;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ActivationReference entry = this.source.config;
      ArrayList selected = this.selected;
      // The reference is added whatever the which value is.
      selected.add(entry);
      if (this.rememberCheckBox.isChecked()) {
         ActivationRecord station = this.station;
         int position = this.containmentSpinner.getSelectedItemPosition();
         RelationType relation;
         // Spinner position 1 maps to CONTAINED_IN and position 2 to OVERLAPS. Position 0, -1 or
         // any other value falls back to EXACT.
         if (position == 1) {
            relation = RelationType.CONTAINED_IN;
         } else if (position == 2) {
            relation = RelationType.OVERLAPS;
         } else {
            relation = RelationType.EXACT;
         }

         // The mapping carries the station id, the program and reference, the relation and the
         // bridge's clock time, and is saved through a scoped task under the name shown.
         ProgramLink mapping = new ProgramLink(
            station.id, entry.program, entry.reference, relation, ((MainActivityBridge)((AppSupport)this.owner.support).primary).getClockMillis()
         );
         AppSupport taskSupport = (AppSupport)this.owner.taskSupport;
         DispatchTask task = new DispatchTask(0, this.owner, mapping);
         ((MainActivityBridge)taskSupport.primary).activity.scopedTasks.submit(task, "remember-activation-location-mapping");
      }

      DecodeQueue owner = this.owner;
      ActivationRecord station = this.station;
      ArrayList entries = this.entries;
      // The next prompt starts at index + 1 with the same selected list and done consumer, so each
      // click advances one entry.
      int nextIndex = this.index + 1;
      ResultConsumer done = this.done;
      owner.showNextChoice(station, entries, nextIndex, selected, done);
   }
}
