/*
 * Lists decoder tuning settings, each with a numeric index, a default and an inclusive minimum and
 * maximum, and isInRange is the check a value must pass to be accepted for a setting. The index
 * values run from 0 to 59 in declaration order, so each index matches its constant's ordinal.
 */
package unnamed;

/** Decoder tuning settings with their default and allowed range. */
public enum DecoderSetting {
	/**
	 * Entries whose minimum equals their maximum, such as LANES, SELECTIVE_HYBRID_SLICE_MS,
	 * SUBTRACTION_BUDGET_MS and LEGACY_CANCEL_ALLOCATIONS, accept only their default value under
	 * isInRange.
	 */
	LANES		(0, 2, 2, 2),
	CANCEL_MAX_PER_PASS (1, 96,  1, 96),
	CANCEL_MIN_CONFIDENCE_PERCENT(2, 35, 0, 100),
	CANCELLATION_MODE	(3, 0, 0, 3),
	USE_REFINED_CANCEL_FREQUENCY(4, 0, 0, 1),
	/**
	 * The declared range of -1 to 30 is narrowed again in isInRange, so the accepted values are
	 * -1, 0 and 10 through 30.
	 */
	NONLINEAR_POWER_TENTHS		(5, 0,-1, 30),
	PILOT_MODEL					(6, 0, 0, 2),
	GFSK_LIMIT				(7, 0, 0, 48),
	DISABLE_OSD				(8, 0, 0, 1),
	HYBRID_OSD				(9, 1, 0, 1),
	SELECTIVE_HYBRID_SLICE_MS(10, 25, 25, 25),
	DISABLE_AP					(11, 0, 0, 1),
	DISABLE_SUBTRACTION         (  12,  0, 0, 1),
	DISABLE_SYMBOL_NORMALIZED   (  13,  0, 0, 1),
	SUBTRACTION_BUDGET_MS       (  14,  1350, 1350, 1350),
	DISABLE_REPEAT_COMBINE      (  15,  0, 0, 1),
	LAYERED_ALPHA_PERCENT		(16, 0, 0, 100),
	SOFT_CANCEL_PERCENT       (17,  100, 0, 100),
	CANCEL_HALF_WINDOW_DIVISOR(  18,  7, 1, 16),
	LEGACY_CANCEL_ALLOCATIONS (19, 0, 0, 0),
	CANCEL_WINDOW_BANK			 (20, 0, 0, 1),
	CANCEL_WINDOW_MIN_IMPROVEMENT_BP(21, 100, 0, 1000),
	CHANNEL_MODEL             (  22, 0, 0, 2),
	PIECEWISE_SEGMENT_SYMBOLS (23, 4, 1, 16),
	LOCAL_REMONITOR			  (24, 0, 0, 1),
	MARGINAL_PASS_LIMIT		  (25, 2, 1, 4),
	ALTERNATIVE_SYNC		  (26, 1, 0, 1),
	SHIFTED_SYNC			  (27, 1, 0, 1),
	WHITENED_SYNC			  (28, 1, 0, 1),
	ADAPTIVE_SYNC_FLOOR		  (29, 1, 0, 1),
	DT_PRIORITY				(30, 1, 0, 1),
	TRACK_CANDIDATES		(31, 1, 0, 1),
	FINE_REFINEMENT			(32, 1, 0, 1),
	MULTI_SYMBOL			(33, 1, 0, 1),
	GFSK					(34, 1, 0, 1),
	SUM_PRODUCT				(35, 1, 0, 1),
	INTERFERENCE_PROJECTION	(36, 1, 0, 1),
	GAIN_CORRECTION			(37, 1, 0, 1),
	CANCELLATION_ALIGNMENT  (38, 0, 0, 1),
	CANDIDATE_BREADTH		     (39,  0, 0, 2),
	BP_ITERATION_PERCENT	 (40, 100, 50, 200),
	CANCELLATION_PASS_LIMIT	 (41,  4, 1, 9),
	BLOCK_METRIC				 (42,  0, 0, 2),
	OSD_MAX_ORDER			(43, 3, 0, 3),
	GRID_REFINEMENT			  (44, 1, 0, 1),
	COHERENT_PILOT			  (45, 1, 0, 1),
	EXTENDED_DRIFT			  (46, 1, 0, 1),
	AP_CONTEXT			      (47, 1, 0, 1),
	AP_HYPOTHESES		    (48, 1, 0, 1),
	AP_SUFFIX		        (49, 1, 0, 1),
	AP_CQ			        (50, 1, 0, 1),
	FREQUENCY_SWEEP				 (51, 1, 0, 1),
	EXPERIMENTAL_LDPC         (52,  0, 0, 3),
	JOINT_CANCELLATION        (53,  0, 0, 1),
	CONTINUOUS_CANCEL_GAIN    (54,  0, 0, 1),
	COHERENT_REPEAT_COMBINE   (55,  0, 0, 1),
	LIKELIHOOD_REPEAT_COMBINE (56,  1, 0, 1),
	FT4_PRIMARY_HYBRID_ONLY   (57,  0, 0, 1),
	TAIL_ATTEMPT_LIMIT        (58,  4, 1, 12),
	FT4_RECOVERY_FREQUENCY_GRID(59, 0, 0, 1);

	/**
	 * Both bounds are inclusive, so isInRange accepts minValue and maxValue themselves.
	 */
	public final int index, defaultValue, minValue, maxValue;

	DecoderSetting(final int index, final int defaultValue, final int minValue, final int maxValue) {
		this.index = index; this.defaultValue = defaultValue; this.minValue = minValue; this.maxValue = maxValue;
	}

	public boolean isInRange(final int value) {
		// The bounds test runs before the index-5 exception. For example, 5 passes the -1 to 30
		// bounds but fails the second test, while 10 passes both.
		if (value < minValue || value > maxValue) return false;
		/* NONLINEAR_POWER_TENTHS rejects values 1..9. */
		return index != 5 || value <= 0 || value >= 10;
	}
}
