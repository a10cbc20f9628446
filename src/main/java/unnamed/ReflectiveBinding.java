/*
 * Holds what identifies a bound member (target, owning class, name, descriptor and the primitive
 * flag) and builds its owner adapter. Subclasses supply the delegate through createDelegate.
 * delegate is transient, so serialization leaves it out.
 */
package unnamed;

import java.io.Serializable;

public abstract class ReflectiveBinding implements Resolved, Serializable {
    public final Object target;
    public final Class type;
    public final String name;
    public final String descriptor;
    public final boolean primitive;
    public transient Resolved delegate;

    public ReflectiveBinding(Object target, Class type, String name, String descriptor, boolean primitive) {
        this.target = target;
        this.type = type;
        this.name = name;
        this.descriptor = descriptor;
        this.primitive = primitive;
    }

    // Top-level bindings are owned by a package, all others by their class.
    public final KClassLike createAdapter() {
        return primitive
                ? new PackageOwner(type)
                : Reflection.createFor(type);
    }

    public abstract Resolved createDelegate();
}
