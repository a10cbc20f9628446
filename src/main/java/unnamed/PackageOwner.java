package unnamed;

/**
 * Stands for the file-level package that owns top-level declarations; it is identified by the
 * Java facade class that holds them.
 */
public final class PackageOwner implements KClassLike {
    public final Class jClass;

    public PackageOwner(Class jClass) {
        this.jClass = jClass;
    }

    public final Class getJClass() {
        return this.jClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PackageOwner && jClass.equals(((PackageOwner) other).jClass);
    }

    @Override
    public int hashCode() {
        return jClass.hashCode();
    }

    @Override
    public String toString() {
        return jClass + " (Kotlin reflection is not available)";
    }
}
