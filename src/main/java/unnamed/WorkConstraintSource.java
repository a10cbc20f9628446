/*
 * Decides whether a work spec applies, and builds a constraint stream from the given constraints.
 */
package unnamed;

public interface WorkConstraintSource {
    boolean accepts(WorkSpec workSpec);

    ConstraintStream createRequest(WorkConstraints constraints);

}
