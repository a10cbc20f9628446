package unnamed;

/**
 * A function of fourteen arguments: the arity-14 entry of ClassReference2's function-type table,
 * which matches a lambda to the interface of its arity.
 */
public interface VtExtension {
    Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7,
                  Object p8, Object p9, Object p10, Object p11, Object p12, Object p13, Object p14);
}
