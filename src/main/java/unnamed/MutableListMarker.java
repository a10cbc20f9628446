package unnamed;

/** Marks a List implementation whose contents may be changed through the List methods. */
public interface MutableListMarker {
}
