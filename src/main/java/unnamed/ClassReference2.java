/*
 * Wraps a Java Class and answers reflection-style questions about it: qualified and simple names
 * in the naming scheme of the AlignmentWindow helpers, an instance check, and equality. A static
 * table, built once at class load, ties each function-type interface to its arity. isInstanceOf
 * consults that table before it falls back to Class.isInstance. Equality and hashing both compare
 * the object type that AlignmentWindow.javaObjectType returns, not the raw class, so the two
 * always agree.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class ClassReference2 implements KClassLike {
    // Maps each function type to its position in the list, which is its arity.
    public static final Map indexByClass;
    public final Class jClass;

    static {
        Iterable iterable = AlignmentWindow.listOf(new Class[]{Accessor.class, Executable.class, BinaryFunction.class,
                TriFunction.class, Arity4Function.class, Arity5Function.class, Arity6Function.class,
                Arity7Function.class, Arity8Function.class, Arity9Function.class, CatalogEvents.class,
                TuneSession.class, Handler2.class, Arity13Function.class, VtExtension.class, Arity15Function.class,
                ChannelFlowMarker.class, ResourceHandle.class, StateSource.class, SessionListener.class,
                RadioControl.class, Arity21Function.class, Arity22Function.class});
        // The size helper only sets the list's starting capacity; the loop below adds every entry
        // regardless of that value.
        ArrayList list = new ArrayList<>(CollectionHelpers.sizeOrDefault(iterable));
        int i = 0;
        for (Object o : iterable) {
            int next = i + 1;
            // i turns negative only if the count wraps past Integer.MAX_VALUE, so the check runs
            // before a wrapped index could be stored.
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Class type = (Class) o;
            Integer index = i;
            // Each pair is (interface, position): TriFunction sits at position 3 and maps to 3,
            // and Arity22Function, the 23rd entry, maps to 22.
            list.add(new ObjectPair(type, index));
            i = next;
        }
        indexByClass = MapUtilsKt.toMap(list);
    }

    public ClassReference2(Class jClass) {
        this.jClass = jClass;
    }

    public final Class getJClass() {
        return this.jClass;
    }

    public final String getQualifiedName() {
        String arrayName;
        Class javaClass = getJClass();
        // Anonymous and local classes get no qualified name here, so both return null.
        if (javaClass.isAnonymousClass() || javaClass.isLocalClass()) {
            return null;
        }
        if (javaClass.isArray()) {
            Class<?> componentType = javaClass.getComponentType();
            if (componentType.isPrimitive()) {
                String primitiveName = AlignmentWindow.qualifiedNameOf(componentType.getName());
                if (primitiveName != null) {
                    arrayName = primitiveName.concat("Array");
                } else {
                    arrayName = null;
                }
            } else {
                arrayName = null;
            }
            // Object arrays, and primitive arrays the helper has no name for, all report the
            // single name kotlin.Array whatever their element type.
            if (arrayName == null) {
                return "kotlin.Array";
            }
            return arrayName;
        }
        String name = AlignmentWindow.qualifiedNameOf(javaClass.getName());
        // Classes the helper does not map fall back to Java's canonical name, which writes a
        // nested class with dots instead of '$'.
        if (name == null) {
            return javaClass.getCanonicalName();
        }
        return name;
    }

    public final String getSimpleName() {
        String arrayName;
        Class javaClass = getJClass();
        if (javaClass.isAnonymousClass()) {
            return null;
        }
        if (javaClass.isLocalClass()) {
            String simpleName = javaClass.getSimpleName();
            Method enclosingMethod = javaClass.getEnclosingMethod();
            if (enclosingMethod != null) {
                // Strips the enclosing method's name and '$' from the front, so a local class
                // named run$Helper inside run yields Helper; if that prefix is absent, the simple
                // name is kept whole.
                return TextUtilsKt.substringAfter(simpleName, enclosingMethod.getName() + '$', simpleName);
            }
            Constructor<?> enclosingConstructor = javaClass.getEnclosingConstructor();
            if (enclosingConstructor != null) {
                return TextUtilsKt.substringAfter(simpleName, enclosingConstructor.getName() + '$', simpleName);
            }
            // With no enclosing method or constructor, everything up to and including the first
            // '$' is dropped, so outer$Inner becomes Inner.
            int dollarIndex = TextUtilsKt.indexOfChar(simpleName, '$', 0, 6);
            if (dollarIndex == -1) {
                return simpleName;
            }
            return simpleName.substring(dollarIndex + 1, simpleName.length());
        }
        if (javaClass.isArray()) {
            Class<?> componentType = javaClass.getComponentType();
            if (componentType.isPrimitive()) {
                String primitiveName = AlignmentWindow.simpleNameOf(componentType.getName());
                if (primitiveName != null) {
                    arrayName = primitiveName.concat("Array");
                } else {
                    arrayName = null;
                }
            } else {
                arrayName = null;
            }
            if (arrayName == null) {
                return "Array";
            }
            return arrayName;
        }
        String name = AlignmentWindow.simpleNameOf(javaClass.getName());
        if (name == null) {
            return javaClass.getSimpleName();
        }
        return name;
    }

    public final boolean isInstanceOf(Object value) {
        Class javaClass = getJClass();
        Integer index = (Integer) indexByClass.get(javaClass);
        if (index != null) {
            // Function-type interfaces are checked by arity through the helper, never by
            // Class.isInstance.
            return AlignmentWindow.isFunctionOfArity(index.intValue(), value);
        }
        if (javaClass.isPrimitive()) {
            // Class.isInstance is always false for a primitive Class, so the check uses the object
            // type that javaObjectType returns instead.
            javaClass = AlignmentWindow.javaObjectType(new ClassReference2(javaClass));
        }
        return javaClass.isInstance(value);
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof ClassReference2) && AlignmentWindow.javaObjectType(this).equals(AlignmentWindow.javaObjectType((ClassReference2) other));
    }

    @Override
    public final int hashCode() {
        return AlignmentWindow.javaObjectType(this).hashCode();
    }

    @Override
    public final String toString() {
        return getJClass() + " (Kotlin reflection is not available)";
    }
}
