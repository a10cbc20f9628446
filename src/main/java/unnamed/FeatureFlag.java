package unnamed;

import java.util.function.BooleanSupplier;

/** Whether an optional feature is switched on, read each time it is needed. */
public interface FeatureFlag extends BooleanSupplier {
}
