package unnamed;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Handles one step of a sequential prompt. Each click records the current entry and then prompts
 * for index + 1.
 */
public final class RememberLocationClickListener implements DialogInterface.OnClickListener {
   public final DecodeQueue owner;
   public final ArrayList selected;
   public final SnapshotConfig source;
   public final CheckBox rememberCheckBox;
   public final ActivityHolder session;
   public final Spinner containmentSpinner;
   public final ArrayList entries;
   public final int index;
   public final WorkspaceCallback callback;

   public RememberLocationClickListener(
      DecodeQueue owner,
      ArrayList selected,
      SnapshotConfig source,
      CheckBox rememberCheckBox,
      ActivityHolder session,
      Spinner containmentSpinner,
      ArrayList entries,
      int index,
      WorkspaceCallback callback
   ) {
      this.owner = owner;
      this.selected = selected;
      this.source = source;
      this.rememberCheckBox = rememberCheckBox;
      this.session = session;
      this.containmentSpinner = containmentSpinner;
      this.entries = entries;
      this.index = index;
      this.callback = callback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      ActivityReference entry = this.source.config;
      ArrayList selected = this.selected;
      // The entry is selected whether or not the mapping is remembered.
      selected.add(entry);
      if (this.rememberCheckBox.isChecked()) {
         ActivityHolder session = this.session;
         int position = this.containmentSpinner.getSelectedItemPosition();
         RelationType relation;
         // Position 0, and any other unexpected position, maps to EXACT.
         if (position == 1) {
            relation = RelationType.CONTAINED_IN;
         } else if (position == 2) {
            relation = RelationType.OVERLAPS;
         } else {
            relation = RelationType.EXACT;
         }

         ProgramLink mapping = new ProgramLink(
            session.activationId, entry.program, entry.reference, relation, ((MainActivityBridge)((AppSupport)this.owner.support).primary).getClockMillis()
         );
         AppSupport taskSupport = (AppSupport)this.owner.taskSupport;
         DispatchTask task = new DispatchTask(0, this.owner, mapping);
         ((MainActivityBridge)taskSupport.primary).activity.scopedTasks.submit(task, "remember-activation-location-mapping");
      }

      DecodeQueue owner = this.owner;
      ActivityHolder session = this.session;
      ArrayList entries = this.entries;
      int nextIndex = this.index + 1;
      WorkspaceCallback callback = this.callback;
      owner.promptNext(session, entries, nextIndex, selected, callback);
   }
}
