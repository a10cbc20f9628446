/*
 * Picks a factory once at class load. It tries to instantiate Kotlin's ReflectionFactoryImpl by
 * name and falls back to a plain ReflectionFactory if that class is missing, cannot be
 * instantiated or has the wrong type.
 */
package unnamed;

/**
 * Uses the full reflection factory when it is on the class path, else the basic one.
 */
public abstract class Reflection {
    public static final ReflectionFactory factory;


    public static ClassReference2 createFor(Class javaClass) {
        ReflectionFactory r = factory;
        // getClass forces a null check on the factory. The result is a ClassReference2 whichever
        // factory was chosen.
        r.getClass();
        return new ClassReference2(javaClass);
    }

    static {

        ReflectionFactory impl = null;
        try {
            Object object = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
            ReflectionFactory reflectionFactory = (ReflectionFactory) object;
            impl = reflectionFactory;
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException unused) {
        }
        if (impl == null) {
            impl = new ReflectionFactory();
        }
        factory = impl;
    }
}
