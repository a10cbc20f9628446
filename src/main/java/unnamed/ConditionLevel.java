/*
 * Three condition levels, declared in order from favorable through mixed to caution.
 */
package unnamed;

public enum ConditionLevel {
    FAVORABLE,
    MIXED,
    CAUTION
}
