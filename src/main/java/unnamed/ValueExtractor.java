package unnamed;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * The sort keys of the catalog and location lists, and the list factory of their grouping maps;
 * kind picks the value. Text keys are what the comparators fall back on after distance or
 * confidence, so equal entries keep one stable order.
 */
public final class ValueExtractor implements Function {
    public final int kind;

    public ValueExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object o) {
        switch (kind) {
            case 0:
                // Catalog adapters are ordered by the program they serve.
                return ((CatalogAdapter) o).getSettings().id;
            case 1:
                return ((ProgramLink) o).locationId;
            case 2:
                return ((ProgramLink) o).programId.id;
            case 3:
                return ((ProgramLink) o).reference;
            case 4:
                return ((BoundedAmount) o).source.source.program.id;
            case 5:
                return ((BoundedAmount) o).source.source.reference;
            case 6:
            case 8:
            case 9:
                // computeIfAbsent: the first value under a new key starts an empty list.
                return new ArrayList();
            case 7:
                return ((ActivationRecord) o).id;
            case 10:
                return ((ActivationRecord) o).name;
            case 11:
                return ((ActivationRecord) o).id;
            case 16:
                return ((LocatedEntry) o).activity.reference;
            case 17:
                return ((LocatedEntry) o).activity.label;
            case 29:
                // The decoder queue holds Runnables; only PrioritizedTasks get past its filter.
                return (PrioritizedTask) o;
            default:
                throw new IllegalStateException("Unknown value extractor kind " + kind);
        }
    }
}
