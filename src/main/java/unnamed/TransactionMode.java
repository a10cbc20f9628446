/*
 * Plain enum of three transaction modes, with no fields or behavior.
 */
package unnamed;

public enum TransactionMode {
	DEFERRED,
	IMMEDIATE,
	EXCLUSIVE
}
