package unnamed;

/** Told, for a tracked work spec, whether its constraints are now met (constraint tracking). */
public interface ResultCallback3 {
  /**
   * Receives the tracked spec together with its new constraint state.
   */
  void onResult(WorkSpec workSpec, ConstraintState state);
}
