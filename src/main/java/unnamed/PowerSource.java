/*
 * Power source kinds: unknown, battery, or external supply.
 */
package unnamed;

public enum PowerSource {
    UNKNOWN,
    BATTERY,
    EXTERNAL;
}
