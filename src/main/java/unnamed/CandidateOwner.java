/*
 * Defines a public class without fields or methods; instances carry no state.
 */
package unnamed;

public class CandidateOwner {
}
