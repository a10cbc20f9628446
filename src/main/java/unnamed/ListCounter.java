/*
 * Contract for reducing a raw List to an int count.
 */
package unnamed;

import java.util.List;

public interface ListCounter {
    int count(List input);
}
