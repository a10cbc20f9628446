package unnamed;

import java.util.function.BiConsumer;

/**
 * A two-argument callback whose kind selects the action. Kind 1 is told when the stored USB CAT
 * device changes, with the previous and the new device key; its target is the radio panel.
 */
public final class MultiActionBiConsumer implements BiConsumer {
    public final int kind;
    public final Object target;

    public MultiActionBiConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object first, Object second) {
        switch (kind) {
            case 1: {
                String before = (String) first;
                String key = (String) second;
                // As for the audio input, only a change from one chosen device to another resets
                // the radio; the first choice, or clearing it, keeps the radio state.
                if (before == null || before.isEmpty() || key == null || key.isEmpty() || before.equals(key)) {
                    return;
                }
                RadioPanelController panel = (RadioPanelController) target;
                panel.host.host.resetRadioAfterUnplug("USB CAT device changed");
                return;
            }
            default:
                throw new IllegalStateException("Unknown callback kind " + kind);
        }
    }
}
