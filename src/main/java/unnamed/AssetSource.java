package unnamed;

import android.content.Context;

/**
 * The bundled copy of one activation catalog: kind 0 is the POTA park catalog, kind 1 the SOTA
 * summit catalog. The application context is kept, so the source outlives the activity.
 */
public final class AssetSource {
    public final Context context;
    public final int kind;

    public AssetSource(Context context, int kind) {
        this.context = context.getApplicationContext();
        this.kind = kind;
    }
}
