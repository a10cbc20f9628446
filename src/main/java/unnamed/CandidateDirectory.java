/*
 * Declares a stateless public class whose instances add nothing to Object.
 */
package unnamed;

public class CandidateDirectory {
}
