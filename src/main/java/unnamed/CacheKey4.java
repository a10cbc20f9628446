/*
 * Holds an operator id, a long and two flags as one key value. equals matches only when all four
 * fields match, hashCode folds the same four fields together through shared helper functions, and
 * toString prints them in declaration order under the short names a to d.
 */
package unnamed;

/**
 * Immutable value with record-style equality, hash code and string form.
 */
public final class CacheKey4 extends DataRecord {

    public final OperatorId operatorId;
    public final long mockKeyBlob;
    public final boolean requiresAuth;
    public final boolean operatorAuth;

    public CacheKey4(OperatorId operatorId, long mockKeyBlob, boolean requiresAuth, boolean operatorAuth) {
        this.operatorId = operatorId;
        this.mockKeyBlob = mockKeyBlob;
        this.requiresAuth = requiresAuth;
        this.operatorAuth = operatorAuth;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof CacheKey4) {
            CacheKey4 other = (CacheKey4) o;
            // The primitive fields are compared first, so the operatorId.equals call is reached
            // only when those already match.
            if (requiresAuth == other.requiresAuth && operatorAuth == other.operatorAuth && mockKeyBlob == other.mockKeyBlob && operatorId.equals(other.operatorId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The seed is requiresAuth's Boolean hash times 31, for example true gives 1231 * 31 =
        // 38161. operatorAuth is folded in next, then mockKeyBlob, and operatorId's hash is added
        // last.
        int hash = EnumCodes.hashCombineBoolean(Boolean.hashCode(requiresAuth) * 31, 31, operatorAuth);
        int mixed = DataRecord.mixLong(mockKeyBlob, hash, 31);
        return operatorId.hashCode() + mixed;
    }

    @Override
    public final String toString() {
        Long blob = this.mockKeyBlob;
        Boolean auth = requiresAuth;
        Boolean operator = operatorAuth;
        Object[] values = new Object[4];
        int i = 0;
        values[0] = operatorId;
        values[1] = blob;
        values[2] = auth;
        values[3] = operator;
        String[] names;
        if ("a;b;c;d".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c;d".split(";");
        }
        StringBuilder builder = new StringBuilder(CacheKey4.class.getSimpleName());
        builder.append("[");
        for (; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            // The separator goes only between entries, which gives for example CacheKey4[a=...,
            // b=7, c=true, d=false].
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
