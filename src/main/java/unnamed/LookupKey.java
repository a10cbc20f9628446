package unnamed;

/**
 * Record keying a lookup by mode, group key, operator, first QSO time, call and station state, and
 * last call time; the six-argument form sets that last time to -1.
 */
public record LookupKey(
        FtMode contactMode,
        GroupKey qsoTimeSource,
        OperatorId turnoverState,
        long firstQsoMillis,
        String firstOperatorCall,
        StationState firstOperatorRstRecv,
        long lastOperatorCallAtMillis) {

    public LookupKey(FtMode contactMode, GroupKey qsoTimeSource, OperatorId turnoverState,
            long firstQsoMillis, String firstOperatorCall, StationState firstOperatorRstRecv) {
        this(contactMode, qsoTimeSource, turnoverState, firstQsoMillis, firstOperatorCall,
                firstOperatorRstRecv, -1L);
    }
}
