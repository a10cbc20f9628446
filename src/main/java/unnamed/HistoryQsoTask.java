/*
 * Declares an empty public class with no members beyond those inherited from Object.
 */
package unnamed;

public class HistoryQsoTask {
}
