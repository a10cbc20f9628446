package unnamed;

import android.view.View;

import java.lang.reflect.Field;

/**
 * The hidden View.mAttachInfo field, looked up once when the class loads; null where the platform
 * does not have it or refuses access. The root-insets helpers read the attach info through it.
 */
public final class ViewReflection {
    public static final Field declaredField = findAttachInfo();

    private ViewReflection() {
    }

    private static Field findAttachInfo() {
        try {
            Field field = View.class.getDeclaredField("mAttachInfo");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
