package unnamed;

/** Receives a work item together with its result. */
public interface ResultCallback3 {
  /**
   * Receives the request that was run together with its result.
   */
  void onResult(WorkItem workRequest, WorkResult result);
}
