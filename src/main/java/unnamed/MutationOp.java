/*
 * Three operations a mutation can carry: none, an addition, a removal.
 */
package unnamed;

public enum MutationOp {
    NO_OP,
    ADD,
    REMOVE
}
