/*
 * Three states a piece of work can be in: in progress, suspended or completed.
 */
package unnamed;

public enum ProgressState2 {
	IN_PROGRESS,
	SUSPENDED,
	COMPLETED,
}
