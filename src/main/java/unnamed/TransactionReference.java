/*
 * An immutable value for one attached reference: equality and hashing cover all four fields, so
 * the same reference listed twice in one transaction at different ordinals gives two distinct
 * values.
 */
package unnamed;

/**
 * One row of operator_transaction_activity_references: a park or summit reference attached to a
 * logbook transaction, with its program and its position in the transaction's reference list.
 */
public final class TransactionReference {
    public final int ordinal;
    public final String transactionId;
    public final String programId;
    public final String reference;

    public TransactionReference(int ordinal, String transactionId, String programId, String reference) {
        this.ordinal = ordinal;
        this.transactionId = transactionId;
        this.programId = programId;
        this.reference = reference;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransactionReference)) return false;
        TransactionReference other = (TransactionReference) o;
        // Objects.equals makes null fields match only null, so a row missing its program id still
        // equals an identical row.
        return ordinal == other.ordinal && java.util.Objects.equals(transactionId, other.transactionId)
                && java.util.Objects.equals(programId, other.programId)
                && java.util.Objects.equals(reference, other.reference);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal references land in the same hash
        // bucket.
        return java.util.Objects.hash(ordinal, transactionId, programId, reference);
    }

    @Override
    public String toString() {
        return "TransactionReference(transactionId=" + transactionId + ", programId=" + programId
                + ", reference=" + reference + ", ordinal=" + ordinal + ")";
    }
}
