package app.belleto.app;

/** Outcome of a radio preflight: a blocking problem ("none" when accepted) and warnings. */
final class RadioPreflightResult {
  private final String blockingProblem;
  private final String warnings;

  RadioPreflightResult(String blockingProblem, String warnings) {
    // A null blocking problem still blocks, so a result with no verdict is never accepted. Null
    // warnings read as "none".
    this.blockingProblem = blockingProblem == null ? "radio state unverified" : blockingProblem;
    this.warnings = warnings == null ? "none" : warnings;
  }

  boolean accepted() { return "none".equals(blockingProblem); }
  String blockingProblem() { return blockingProblem; }
  String warnings() { return warnings; }
}
