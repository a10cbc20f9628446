/*
 * Callable reference that keeps an arity and flags on top of a ReflectiveBinding. equals compares
 * two references field by field and defers to the other object for any other Resolved. The
 * delegate is set lazily to this object on first use by equals or toString. toString prints a
 * fixed constructor or function description.
 */
package unnamed;

public abstract class ReflectiveFunctionReference extends ReflectiveBinding implements ReflectionMarker, Resolved, BaseInterface {

   public final int arity;
   public final int flags;

   public ReflectiveFunctionReference(int arity, Object receiver,
      Class klass, String name, String signature, int flags) {
      // Bit 0 of flags becomes the superclass's boolean, so flags 3 passes true and flags 2 passes
      // false.
      super(receiver, klass, name, signature, ((flags & 1) == 1));
      this.arity = arity;
      this.flags = flags;
   }

   public ReflectiveFunctionReference(int arity, Class klass, String name, String signature, int flags) {
      // Without a receiver, the target is EmptySentinel.INSTANCE.
      this(arity, EmptySentinel.INSTANCE, klass, name, signature, flags);
   }
   @Override
   public final int getArity() {
      return arity;
   }

   @Override
   public final Resolved createDelegate() {
      return this;
   }

   @Override
   public final boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if (o instanceof ReflectiveFunctionReference) {
         ReflectiveFunctionReference other = (ReflectiveFunctionReference)o;
         // Equal only when name, descriptor, flags, arity, target and adapter all match; target
         // goes through BelletoUtils.objectsEqual.
         if (name.equals(other.name) &&
               descriptor.equals(other.descriptor) &&
               flags == other.flags &&
               arity == other.arity &&
               BelletoUtils.objectsEqual(target, other.target) &&
               createAdapter().equals(other.createAdapter())) return true;
 else return false;
      }
      if (o instanceof Resolved) {
         Resolved resolved = this;
         Resolved delegate = this.delegate;
         // The first resolution stores this as the delegate; createDelegate returns this, so its
         // result is not needed.
         if (delegate == null) {
            createDelegate();
            this.delegate = this;
         } else {
            resolved = delegate;
         }
         // The other object's equals decides the outcome for a non-reference Resolved.
         return o.equals(resolved);
      }
      return false;
   }
   @Override
   public final int hashCode() {
      createAdapter();
      // Combines adapter, name and descriptor, all of which equals also compares, so equal
      // references hash alike; for example, a result r becomes 31 * r + name.hashCode() at each
      // step.
      int result = createAdapter().hashCode();
      result = 31 * result + name.hashCode();
      result = 31 * result + descriptor.hashCode();
      return result;
   }

   @Override
   public final String toString() {
      Resolved delegate = this.delegate;
      if (delegate == null) {
         createDelegate();
         this.delegate = this;
         delegate = this;
      }
      // Only a delegate other than this object supplies the text.
      if (delegate != this) {
         return delegate.toString();
      }
      // The name "<init>" marks a constructor reference.
      if ("<init>".equals(name)) {
         return "constructor (Kotlin reflection is not available)";
      }
      return "function " + name + " (Kotlin reflection is not available)";
   }
}
