/*
 * Lists the possible account states: absent account, ready or unavailable.
 */
package unnamed;

public enum AccountState {
    ABSENT_ACCOUNT,
    READY,
    UNAVAILABLE
}
