package unnamed;

/** A parent-carrying error handler. */
public interface ParentAwareHandler extends ErrorListener {

  /** The job this handler reports into. */
  BoolBase getParent();

  /**
   * Each implementation decides which throwables count as fatal.
   */
  boolean isFatal(Throwable throwable);
}
