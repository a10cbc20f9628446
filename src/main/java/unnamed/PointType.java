/*
 * Names two point kinds as enum constants: POINT and UNKNOWN.
 */
package unnamed;

public enum PointType {
    POINT, 
    UNKNOWN;
}
