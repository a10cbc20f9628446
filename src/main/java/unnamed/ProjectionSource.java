package unnamed;

/**
 * Where a projected change to the manual QSO form came from.
 */
public enum ProjectionSource {
    FORM
}
