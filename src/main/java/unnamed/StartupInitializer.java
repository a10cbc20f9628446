package unnamed;

import android.content.Context;

import java.util.List;

/**
 * A component set up at app start: the components it needs first, and how it is created.
 */
public interface StartupInitializer {
    Object create(Context context);

    List dependencies();
}
