/*
 * A reflective property reference whose resolve caches the object itself as its delegate, whose
 * equality compares adapter, name, descriptor and target, and whose execute reports the target's
 * simple class name.
 */
package unnamed;

public final class ReflectedProperty extends ReflectiveBinding implements Accessor, Resolvable {

    // when set, resolve() always yields this reference itself
    public final boolean selfResolving;

    public ReflectedProperty(Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags becomes the boolean passed to ReflectiveBinding; the other bits are not
        // used here.
        super(receiver, owner, name, signature, (flags & 1) == 1);
        selfResolving = false;
    }

    @Override
    public final Object execute() {
        return this.target.getClass().getSimpleName();
    }

    @Override
    public final Resolved createDelegate() {
        return this;
    }

    /**
     * The first call caches this object, since createDelegate returns it.
     */
    public final Resolved resolve() {
        if (selfResolving) {
            return this;
        }
        Resolved cached = this.delegate;
        if (cached == null) {
            createDelegate();
            this.delegate = this;
            return this;
        }
        return cached;
    }

    @Override
    public final boolean equals(Object other) {
        if (other != this) {
            if (other instanceof ReflectedProperty) {
                ReflectiveBinding binding = (ReflectedProperty) other;
                return this.createAdapter().equals(binding.createAdapter()) && this.name.equals(binding.name) && this.descriptor.equals(binding.descriptor) && Equality.objectsEqual(this.target, binding.target);
            } else {
                // Any other Resolvable is asked whether it equals this reference's resolved form,
                // so that object decides the comparison.
                return other instanceof Resolvable && other.equals(this.resolve());
            }
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // target is left out of the hash, which stays consistent with equals because equal
        // references share adapter, name and descriptor.
        int result = this.createAdapter().hashCode();
        result = result * 31 + this.name.hashCode();
        return result * 31 + this.descriptor.hashCode();
    }

    @Override
    public final String toString() {
        Resolved resolved = this.resolve();
        // When resolve yields this object, the fixed fallback text is printed instead of recursing
        // into toString.
        return (resolved != this ? resolved : "property " + this.name + " (Kotlin reflection is not available)").toString();
    }
}
