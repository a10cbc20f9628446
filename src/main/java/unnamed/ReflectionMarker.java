package unnamed;

/** A function object that knows how many arguments it takes. */
public interface ReflectionMarker {
    int getArity();
}
