/*
 * Lists the award scopes: grids, states, countries, or none.
 */
package unnamed;

public enum AwardScope {
    GRIDS,
    STATES,
    COUNTRIES,
    NONE;

    AwardScope() {
    }
}
