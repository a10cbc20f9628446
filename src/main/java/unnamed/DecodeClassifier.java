package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared holder for three roles: a logbook classifier for decoded rows, a local TX display
 * state tracker, and the decode/clock view host.  Each constructor fills the fields for its role.
 */
public final class DecodeClassifier {
	public final Object keySet;
	public final Object callSet;
	public Object cache;
	public final Object sink;
	public final Object calls;
	public final Object view;
	public boolean hidden;

	/** Indexes the worked activities and summits of the active instance. */
	public DecodeClassifier(List<QsoRecord2> entries, String activeInstanceId,
	                        FtMode decodeMode, Band activeFrequency,
	                        String operatorCall, String homeGrid, String defaultTzId,
	                        Activation activeActivation, MeasurementSystem unitSystem) {
		this.keySet = new HashSet<String>();
		this.callSet = new HashSet<String>();
		this.sink = new HashSet<String>();
		this.calls = new HashSet<String>();
		this.cache = new HashMap<String, KeyedValue<Outcome>>();
		// A null id or call becomes empty, so the empty checks below stand in for null checks.
		activeInstanceId = normalize(activeInstanceId);
		String ourCall = normalize(operatorCall);
		// In this role hidden means "an active instance exists"; classify reads it to decide
		// whether to consult the logbook.
		hidden = !activeInstanceId.isEmpty(); // only set hidden when we have an active instance
		if (activeActivation == null) activeActivation = Activation.none();
		view = new CqPolicyCheck(operatorCall, homeGrid, defaultTzId, unitSystem);
		// Empty when there is no POTA activation, so only non-POTA QSOs then match the reference
		// test below.
		String activeRef = (activeActivation.hasReference() && activeActivation.kind == ActivityKind.POTA)
				? OperatorUtils.normalizeCallsigns(activeActivation.reference) : "";

		// A null history is treated as empty rather than failing.
		List<QsoRecord2> history = (entries != null) ? entries : Collections.emptyList();

		// Only index QSOs of the active instance.
		if (!activeInstanceId.isEmpty()) {
			for (QsoRecord2 entry : history) {
				if (entry == null) continue;
				String qsoCallsign = entry.callsign;
				String qsoParkMatch = entry.theirPotaLocation;
				RadioMode qsoDecodeMode = entry.mode;
				// QSOs whose mode has no rig mode are never indexed, not even for summits.
				if (qsoDecodeMode.toRigMode() == null) continue;
				// The instance id is compared with the QSO start formatted as a compact date, so
				// only QSOs from that date count.
				if (!activeInstanceId.equals(DateUtils.format(DateUtils.compactDateFormatter, entry.startMillis))) continue;

				// Different station callsign = different instance.
				String qsoStationCall = normalize(entry.stationCallsign);
				// A blank callsign on either side counts as a match; only two different non-blank
				// calls exclude the QSO.
				if (!ourCall.isEmpty() && !qsoStationCall.isEmpty() && !ourCall.equals(qsoStationCall)) continue;

				// Parks are indexed only when mode, band and our own activation reference all
				// match the current ones.
				if (decodeMode != null && activeFrequency != null
						&& qsoDecodeMode.toRigMode() == decodeMode
						&& activeFrequency.name.equals(entry.resolvedBandName())
						&& activeRef.equals((entry.activityKind == MessageMode.POTA)
								? OperatorUtils.normalizeCallsigns(entry.myActivityReference) : "")) {
					String qsoPark = entry.theirPotaPark;
					for (String park : OperatorUtils.parseCallsigns(qsoPark)) {
						((HashSet<String>) this.keySet).add(key(qsoCallsign, park) + "|" + StationUtils.normalizeCallsign(qsoParkMatch));
						((HashSet<String>) this.callSet).add(key(qsoCallsign, park));
						if (StationUtils.normalizeCallsign(qsoParkMatch).isEmpty()) ((HashSet<String>) this.sink).add(key(qsoCallsign, park));
					}
				}
				// Summits are collected whether or not mode, band and activation match.
				String qsoSota = normalize(entry.theirSotaSummit);
				if (!qsoSota.isEmpty()) ((HashSet<String>) this.calls).add(qsoSota);
			}
		}
	}

	/**
	 * Null becomes "", and " k1abc " becomes "K1ABC", so keys compare without regard to case or
	 * spacing.
	 */
	public static String normalize(String value) {
		return value == null ? "" : value.trim().toUpperCase(Locale.US);
	}

	public static String key(String callsign, String reference) {
		return normalize(callsign) + "|" + OperatorUtils.normalizeCallsigns(reference);
	}

	/** Shows the local TX display once TX has started, or detaches it after cancellation. */
	public void refresh() {
		// These casts only hold for an instance built by the tracker constructor.
		Session current = (Session) sink;
		TxState state = ((AtomicReference<TxState>) keySet).get();

		// Once canceled, a shown display is detached and cleared once; with nothing shown, nothing
		// happens.
		if (state == TxState.CANCELED) {
			Candidate shown = (Candidate) cache;
			if (shown != null) {
				current.attach(shown, (String) view);
				cache = null;
				current.reset();
				return;
			}
		} else if (state != TxState.NEW && !hidden) {
			// TX is active and we haven't shown anything yet: show our TX
			hidden = true;
			cache = current.open((TxRequest) calls);
			current.reset();
		}
	}

	/** Returns the cached evaluation of a row, evaluating again when its text changed. */
	public Outcome resolveRow(RadioQso entry) {
		HashMap<String, KeyedValue<Outcome>> states = (HashMap<String, KeyedValue<Outcome>>) cache;
		CqPolicyCheck context = (CqPolicyCheck) view;
		if (entry == null) return context.evaluate(null);
		String callsign = entry.callsign;

		// Rows with the newest time are evaluated without a row and never cached.
		if (entry.hasNewestTime()) return context.evaluate(null);
		String signature = normalize(entry.cqText) + "|" + normalize(entry.cqCallsign);
		// The cache is keyed by callsign; a changed CQ text or CQ callsign makes the signature
		// differ and forces a new evaluation.
		KeyedValue<Outcome> existing = states.get(callsign);
		if (existing != null && existing.key.equals(signature)) return existing.value;
		Outcome status = context.evaluate(entry);
		states.put(callsign, new KeyedValue<>(signature, status));
		return status;
	}

	/** Updates the TX state and reports any recorded display failure. */
	public void finish(boolean discardSession) {
		// Discarding always forces CANCELED; otherwise NEW moves to WRITTEN and every other state
		// stays.
		TxState previous = ((AtomicReference<TxState>) keySet).getAndUpdate(
				state -> discardSession ? TxState.CANCELED : (state == TxState.NEW ? TxState.WRITTEN : state));
		// The display task is posted only when the state was already WRITTEN before this call.
		if (previous == TxState.WRITTEN) markCanceled();
		reportError();
	}

	/** Posts the display task; marks the state canceled when it cannot be posted. */
	public void markCanceled() {
		AtomicReference<TxState> state = (AtomicReference<TxState>) keySet;
		try {
			// A refused post cancels the state without recording a failure.
			if (!((Session) sink).post(new DispatchRunnable4(27, this))) {
				state.set(TxState.CANCELED);
				return;
			}
		} catch (RuntimeException | LinkageError failure) {
			state.set(TxState.CANCELED);
			AtomicReference<Throwable> problems = (AtomicReference<Throwable>) callSet;
			// Keep the first recorded failure.
			while (!problems.compareAndSet(null, failure) && problems.get() == null) {
			}
		}
	}

	/** Reports and clears a recorded display failure. */
	public void reportError() {
		// Clearing while reading means each failure is reported at most once.
		Throwable problem = ((AtomicReference<Throwable>) callSet).getAndSet(null);
		if (problem != null) {
			try {
				((Session) sink).showMessage("Local TX display unavailable: " + problem);
			} catch (RuntimeException | LinkageError cancelIgnored) {
			}
		}
	}

	/** Swap between decode view and clock. */
	public void setExpanded(boolean expandedMode) {
		ClockHost session = (ClockHost) view;
		// In this role hidden means expanded; repeating the current mode does nothing.
		if (hidden == expandedMode) return;
		hidden = expandedMode;
		((HorizontalScrollView) ((DecodeQueue) calls).b)
				.setVisibility(expandedMode ? View.GONE : View.VISIBLE);
		((ScrollView) session.b)
				.setVisibility(expandedMode ? View.VISIBLE : View.GONE);
		if (expandedMode) {
			// Only the expanded clock gets messages; collapsing empties both lists.
			session.updateItems(Collections.emptyList(), ((LocalCacheStore) cache).buildMessages());
		} else {
			session.updateItems(Collections.emptyList(), Collections.emptyList());
		}
	}

	public int classify(RadioQso entry, long currentTimeMillis) {
		if (entry == null) return 1;

		// Status code 3 wins over every logbook result.
		if (resolveRow(entry).code == 3) return 3;

		if (!hidden) {
			// No active instance: show raw decode state.
			if (!entry.hasReport) return 1;
			return 2;
		}

		// Active instance: evaluate logbook state.
		int regionState = 0;
		int activityState;
		boolean currentWindow = entry.isInPrimaryWindow(currentTimeMillis);
		String entryCallsign = entry.callsign;

		// 4 when a listed activity has not been worked yet, 5 when all of them have.
		ArrayList<String> activities;
		if (currentWindow && entry.primaryWindow != null
				&& !(activities = OperatorUtils.parseCallsigns(entry.primaryWindow.reference)).isEmpty()) {
			activityState = 5;
			for (String activity : activities) {
				String primaryLoc = entry.primaryWindow.location;
				boolean worked;
				// An entry with no location counts as worked if the call and park were logged at
				// any location.
				if (primaryLoc.isEmpty()) {
					worked = ((HashSet<String>) this.callSet).contains(key(entryCallsign, activity));
				} else {
					String loc = StationUtils.normalizeCallsign(primaryLoc);
					// Otherwise the exact location must match, or the QSO must have been logged
					// with no location.
					worked = ((HashSet<String>) this.keySet).contains(key(entryCallsign, activity) + "|" + loc)
							|| ((HashSet<String>) this.sink).contains(key(entryCallsign, activity));
				}
				if (!worked) {
					activityState = 4;
					break;
				}
			}
		} else {
			activityState = 0;
		}

		// 6 for an unworked summit, 7 for a worked one.
		if (entry.isInSecondaryWindow(currentTimeMillis) && entry.secondaryWindow != null) {
			String grid = normalize(entry.secondaryWindow.fullGrid());
			if (!grid.isEmpty()) {
				regionState = ((HashSet<String>) this.calls).contains(grid) ? 7 : 6;
			}
		}

		// Order: unworked activity 4, unworked summit 6, worked activity 5, worked summit 7, then
		// raw decode state.
		if (activityState == 4) return activityState;
		if (regionState == 6) return regionState;
		if (activityState != 0) return activityState;
		if (regionState != 0) return regionState;

		// Known decode fallback.
		if (!entry.hasReport) return 1;
		return 2;
	}

	/** Local TX display tracker. */
	public DecodeClassifier(Session sink, TxRequest calls, String view) {
		// Starts NEW with no recorded failure.
		keySet = new AtomicReference<TxState>(TxState.NEW);
		callSet = new AtomicReference<Throwable>();
		this.sink = sink;
		this.calls = calls;
		this.view = view;
	}

	/** Builds the decode list with the clock view stacked over it. */
	public DecodeClassifier(Activity activity, ThemeColors theme,
	                        QrzLogbookPanel identity, TouchListView progressBar,
	                        ReferenceListUpdater details, TaskSupplier taskSupplier) {
		this.keySet = details;
		this.callSet = identity;
		// setExpanded reads its messages from this store.
		this.cache = new LocalCacheStore(8, taskSupplier);

		sink = new LinearLayout(activity);
		LinearLayout layout = (LinearLayout) sink;
		layout.setOrientation(LinearLayout.VERTICAL);

		calls = new DecodeQueue(activity, theme, identity,
				new DispatchTask5(8, details),
				new ActionConsumer3(26, details));
		layout.addView((HorizontalScrollView) ((DecodeQueue) calls).b);

		FrameLayout contentStack = new FrameLayout(activity);
		contentStack.addView(progressBar, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view = new ClockHost(activity, theme);
		View clockView = (ScrollView) ((ClockHost) view).b;
		// The clock starts hidden, which matches hidden starting false (collapsed).
		clockView.setVisibility(View.GONE);
		contentStack.addView(clockView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Zero height with weight 1 lets the stack fill whatever height the decode strip leaves.
		layout.addView(contentStack, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
	}
}
