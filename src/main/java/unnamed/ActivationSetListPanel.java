package unnamed;

/**
 * The list of an activation set on the operating screen (MainViewHolder.activationSet): it keeps
 * the entry that is selected; select(null) clears the selection.
 */
public class ActivationSetListPanel {
    public Object selected;

    public synchronized void select(Object entry) {
        this.selected = entry;
    }
}
