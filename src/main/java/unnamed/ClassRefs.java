package unnamed;

/** Type references for stored-value checks. */
public final class ClassRefs {
    public static ClassRef of(Class type) {
        return new ClassRef(type);
    }
}
