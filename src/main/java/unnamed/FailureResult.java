/*
 * Failure result whose output data is always the empty DataMap set by the only constructor.
 */
package unnamed;

public final class FailureResult extends Result {
    public final DataMap outputData;

    public FailureResult() {
        this.outputData = DataMap.EMPTY;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality needs exactly this class and equal output data.
        return obj != null && FailureResult.class == obj.getClass() && this.outputData.equals(((FailureResult) obj).outputData);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // The hash is the class name's hash times 31 plus the output data's hash.
        return this.outputData.hashCode() + (FailureResult.class.getName().hashCode() * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Failure {mOutputData=" + this.outputData + "}";
    }
}
