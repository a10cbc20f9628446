package unnamed;

/**
 * A class as a stored-value type check sees it: a primitive and its wrapper are the same type, so
 * int.class and Integer.class compare equal.
 */
public final class ClassRef {
    public final Class type;

    public ClassRef(Class type) {
        this.type = boxed(type);
    }

    public static Class boxed(Class type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return Void.class;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClassRef && ((ClassRef) other).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return type.getName();
    }
}
