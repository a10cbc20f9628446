package unnamed;

/**
 * Where the spot-settings form of RadioOperatingController gets its spots from (kept as its third
 * slot). That form only keeps the source; no caller reads it through this type, so it declares no
 * members.
 */
public interface SpotsSource {
}
