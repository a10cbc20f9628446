/*
 * Holds entries in a LinkedHashMap, so iteration follows insertion order.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class OrderedEntryMap extends ResourceOwner {
  public final LinkedHashMap entries = new LinkedHashMap<>();
}
