package unnamed;

import java.util.Collections;
import java.util.List;

/** A read-only list of one element. */
public final class CollectionUtils {
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }
}
