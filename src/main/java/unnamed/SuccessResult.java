/*
 * A success result whose output data is always the empty DataMap. Equality requires the same class
 * and equal output data. hashCode mixes the class name's hash with the data's hash, so equal
 * objects hash alike.
 */
package unnamed;

public final class SuccessResult extends Result {
    public final DataMap outputData;

    public SuccessResult() {
        this.outputData = DataMap.EMPTY;
    }

    @Override public final boolean equals(Object other){
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        SuccessResult o = (SuccessResult) other;
        return outputData.equals(o.outputData);
    }

    @Override
    public final int hashCode() {
        int result = SuccessResult.class.getName().hashCode();
        result = 31 * result + outputData.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Success {"
                + "mOutputData=" + outputData +
                '}';
    }
}
