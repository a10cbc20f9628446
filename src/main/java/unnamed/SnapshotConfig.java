/*
 * Holds an immutable scoring setting: a candidate's source, kind and scope, plus an enabled flag
 * and a double threshold.
 */
package unnamed;

public final class SnapshotConfig
{
	public final ActivationReference config;
	public final boolean enabled;
	public final double threshold;
	public final LocationConfidence outputs;
	public final RelationType inputs;

	public SnapshotConfig(final ScoredCandidate model, final boolean enabled, final double threshold) {
		this.config = model.source;
		this.enabled = enabled;
		this.threshold = threshold;
		this.outputs = model.kind;
		this.inputs = model.scope;
	}
}
