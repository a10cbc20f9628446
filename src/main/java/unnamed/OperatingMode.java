/*
 * Three operating levels as plain enum constants: NONE, ASSISTED and FULL.
 */
package unnamed;

public enum OperatingMode { NONE, ASSISTED, FULL }
