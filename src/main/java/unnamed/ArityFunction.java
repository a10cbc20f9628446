package unnamed;

/** A function object that knows how many arguments it takes (the same contract as ReflectionMarker). */
public interface ArityFunction extends ReflectionMarker {
}
