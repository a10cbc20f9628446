package unnamed;

import app.belleto.app.OperatorDataDatabase;

/**
 * Joins the operator database to the controller that answers station lookups for it, so the
 * spot panel's binder reaches both through one link: target is that controller (read by its
 * callers under the type they expect).
 */
public final class ComponentLink {
    public final OperatorDataDatabase database;
    public final Object target;

    public ComponentLink(final OperatorDataDatabase database, final Object target) {
        this.database = database;
        this.target = target;
    }
}
