/*
 * Wraps a Java Class as a KClassLike: two references are equal and hash alike exactly when their
 * classes do, and the text says Kotlin reflection is unavailable.
 */
package unnamed;

public final class ClassReference implements KClassLike {
    public final Class type;

    public ClassReference(Class type) {
        this.type = type;
    }

    @Override
    public final boolean equals(Object o) {
        return (o instanceof ClassReference) && this.type.equals(((ClassReference) o).type);
    }

    @Override
    public final int hashCode() {
        return this.type.hashCode();
    }

    @Override
    public final String toString() {
        return this.type + " (Kotlin reflection is not available)";
    }
}
