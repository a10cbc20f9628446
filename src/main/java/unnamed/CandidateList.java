/*
 * A raw List type that also carries the CollectionMarker interface.
 */
package unnamed;

import java.util.List;

public interface CandidateList extends List, CollectionMarker {

}
