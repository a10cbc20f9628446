/*
 * Creates instances of a requested class by reflection. Classes assignable to AbstractHandler are
 * built through a public constructor taking the stored Application. All other classes are handed
 * to OperatorUtils.newInstanceOf.
 */
package unnamed;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;

public final class AndroidViewModelFactory extends SpotSupport {
   public static AndroidViewModelFactory e;
   public static final SpotSupport f = new SpotSupport(28);
   public final Application d;

   public AndroidViewModelFactory(Application d) {
      super(29);
      this.d = d;
   }

   @Override
   public final ResourceOwner a(Class c) {
      Application d = this.d;
      // A null Application makes every call fail here, including for classes that would not need
      // it.
      if (d == null) {
         throw new UnsupportedOperationException("AndroidViewModelFactory constructed with empty constructor works only with create(modelClass: Class<T>, extras: CreationExtras).");
      }
      ResourceOwner owner;
      if (AbstractHandler.class.isAssignableFrom(c)) {
         owner = null;
         try {
            // Only a public constructor whose single parameter is exactly Application is found, so
            // a subclass without one ends in NoSuchMethodException.
            owner = (ResourceOwner) c.getConstructor(Application.class).newInstance(d);
         } catch (NoSuchMethodException e) {
            // Each reflective failure goes to ErrorUtil.throwWithCause with the class and the
            // original exception as cause.
            ErrorUtil.throwWithCause("Cannot create an instance of ", c, e);
            return owner;
         } catch (IllegalAccessException e) {
            ErrorUtil.throwWithCause("Cannot create an instance of ", c, e);
            return owner;
         } catch (InstantiationException e) {
            ErrorUtil.throwWithCause("Cannot create an instance of ", c, e);
            return owner;
         } catch (InvocationTargetException e) {
            ErrorUtil.throwWithCause("Cannot create an instance of ", c, e);
            return owner;
         }
      } else {
         owner = OperatorUtils.newInstanceOf(c);
      }
      return owner;
   }
}
