package unnamed;

/** A read-only run of elements reached by position. */
public interface ElementSource {
    int size();

    Object elementAt(int index);
}
