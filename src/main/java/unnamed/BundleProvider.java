package unnamed;

import android.os.Bundle;

/**
 * Implementers expose their state as an Android Bundle.
 */
public interface BundleProvider {
    Bundle toBundle();
}
