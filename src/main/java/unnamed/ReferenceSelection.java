package unnamed;

import java.util.List;

/** Compares the references an operator typed with the ones a picker supplied for them. */
public final class ReferenceSelection {
    private ReferenceSelection() {
    }

    /**
     * True when the picked references are exactly the typed ones: the same count, each of the
     * given program, with the same codes in the same order.
     */
    public static boolean matchesParsed(ProgramId program, List<String> parsed, List<ActivationReference> picked) {
        if (parsed == null || picked == null || parsed.size() != picked.size()) {
            return false;
        }
        for (int i = 0; i < parsed.size(); i++) {
            ActivationReference reference = picked.get(i);
            if (reference == null || !program.equals(reference.program)
                    || !parsed.get(i).equals(reference.reference)) {
                return false;
            }
        }
        return true;
    }
}
