/*
 * An immutable record of one transmit opportunity: its time window, outcome, attempt count, three
 * flags and a version. equals compares all nine fields, hashCode mixes the same nine fields, and
 * toString lists them by position. opportunity and outcome must be non-null for equals and
 * hashCode to work.
 */
package unnamed;

public final class TxOpportunity extends BaseRecord {
    public final Opportunity opportunity;
    public final long startTime;
    public final long endTime;
    public final TxOutcome outcome;
    public final int attempts;
    public final boolean attemptOverflow;
    public final boolean coverage;
    public final boolean observationGap;
    public final long version;

    public TxOpportunity(Opportunity opportunity, long startTime, long endTime, TxOutcome outcome, int attempts, boolean attemptOverflow, boolean coverage, boolean observationGap, long version) {
        this.opportunity = opportunity;
        this.startTime = startTime;
        this.endTime = endTime;
        this.outcome = outcome;
        this.attempts = attempts;
        this.attemptOverflow = attemptOverflow;
        this.coverage = coverage;
        this.observationGap = observationGap;
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        // A null or any other type gives false.
        if (!(obj instanceof TxOpportunity)) return false;
        TxOpportunity other = (TxOpportunity) obj;

        // The primitive fields are compared first, so the object comparisons run only when all of
        // them match.
        return this.attemptOverflow == other.attemptOverflow
            && this.coverage == other.coverage
            && this.observationGap == other.observationGap
            && this.attempts == other.attempts
            && this.startTime == other.startTime
            && this.endTime == other.endTime
            && this.version == other.version
            && this.opportunity.equals(other.opportunity)
            && this.outcome.equals(other.outcome);
    }

    @Override
    public final int hashCode() {
        // Every field that equals compares feeds the hash, so equal records always hash equally.
        int result = Boolean.hashCode(this.attemptOverflow);
        result = EnumCodes.hashCombineBoolean(result * 31, 31, this.coverage);
        result = Boolean.hashCode(this.observationGap) + result;
        result = (result * 31) + this.attempts;
        result = BaseRecord.hashCombine(this.startTime, result * 31, 31);
        result = BaseRecord.hashCombine(this.endTime, result, 31);
        result = BaseRecord.hashCombine(this.version, result, 31);
        result = (this.opportunity.hashCode() + result) * 31;
        result = result + this.outcome.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        Object[] values = new Object[] {
            this.opportunity,
            this.startTime,
            this.endTime,
            this.outcome,
            this.attempts,
            this.attemptOverflow,
            this.coverage,
            this.observationGap,
            this.version
        };
        String[] names;
        // The literal is not empty, so split always gives the nine single-letter names a to i, one
        // for each entry of values in order.
        if ("a;b;c;d;e;f;g;h;i".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d;e;f;g;h;i".split(";");
        }
        // The output looks like "TxOpportunity[a=..., b=..., i=...]", with the values printed
        // through their own toString.
        StringBuilder builder = new StringBuilder(TxOpportunity.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // The separator is left out after the last field.
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
