/*
 * Runs one location search for a program and turns the matches into activation records. get
 * chooses a GNSS lookup or a trimmed text lookup through the registry's cached query. It keeps
 * verified-active entries of the requested program that have coordinates, and in GNSS mode sorts
 * them and keeps the first ten. Each kept entry is resolved against the location index: a record
 * found there is copied with the entry's distance, and otherwise a record is built from the
 * activity itself.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Builds a LocationSearchResult from a catalog lookup, by GNSS position or by text query, plus
 * activation records for one program.
 */
public final class NearbyLocationsSupplier implements Supplier {
	public final ActivationSession2 context;
	public final ProgramId station;
	public final boolean useGnss;
	public final String query;
	public final LatLon gnssFix;

	public NearbyLocationsSupplier(ActivationSession2 context,
							ProgramId station,
							boolean useGnss,
							String query,
							LatLon fix) {
		this.context = context;
		this.station = station;
		this.useGnss = useGnss;
		this.query = query;
		this.gnssFix = fix;
	}

	@Override
	public final Object get() {
		final ActivationSession2 ctx = this.context;
		CatalogLookupResult lookup;
		final ProgramId station = this.station;
		final boolean nearby = this.useGnss;
		final String query = this.query;
		final LatLon fix = this.gnssFix;
		AppLogger svc = (AppLogger) ctx.radioGate;
		// The clock is read once, so any loader built in this call gets the same time.
		long nowValue = svc.clock.getAsLong();
		IgnoreMap registry = (IgnoreMap) svc.registry;
		if (nearby) {
			if (fix != null && fix.isValid()) {
				lookup = registry.queryCached(station, new LocationLoader(fix, nowValue, 0));
			} else {
				final List<LocatedEntry> list = Collections.emptyList();
				registry.catalogSnapshot(station);
				lookup = new CatalogLookupResult(3, 0, "GNSS position is unavailable", list);
			}
		} else {
			// In text mode the query must be non-null because trim is called on it;
			// whitespace-only text counts as empty and gives an empty result with an empty
			// message.
			final String trimmedQuery = query.trim();
			if (trimmedQuery.isEmpty()) {
				final List<LocatedEntry> list = Collections.emptyList();
				registry.catalogSnapshot(station);
				lookup = new CatalogLookupResult(1, 0, "", list);
			} else {
				lookup = registry.queryCached(station, new LocationLoader(trimmedQuery, nowValue, 1));
			}
		}
		List<LocatedEntry> items = lookup.entries;
		List<ActivationRecord> selected;
		// A null entry list or a null program gives an empty record list, but the lookup itself is
		// still returned.
		if (items != null && station != null) {
			ArrayList<LocatedEntry> matches = new ArrayList<LocatedEntry>();

			for (Object item : items) {
				LocatedEntry entry;
				entry = (LocatedEntry) item;
				if (entry != null && station.equals(entry.activity.program)) {
					ActivityEntry activity = entry.activity;

					if (activity.verification == ActivationStatus.VERIFIED_ACTIVE
							&& activity.hasCoordinates()) {
						if (nearby) {
							// In GNSS mode an entry also needs a finite, non-negative distance, so
							// NaN distances drop out before sorting.
							if (!Double.isFinite(entry.distance) || entry.distance < 0.0) {
								continue;
							}
						}

						matches.add(entry);
					}
				}
			}

			if (nearby) {
				// The extractors apply in order, and each later one only breaks ties left by the
				// ones before it.
				matches.sort(
						Comparator.comparingDouble(
								new DoubleExtractor(1)
						).thenComparing(new ValueExtractor(16)).
								thenComparing(new ValueExtractor(17))
				);
			}

			// Trimming after the sort keeps the ten entries that sort first; text results are
			// neither sorted nor capped.
			if (nearby && matches.size() > 10) {
				matches.subList(10, matches.size()).clear();
			}

			ArrayList<ActivationRecord> records = new ArrayList<ActivationRecord>();

			for (LocatedEntry item : matches) {
				ActivityEntry activity;
				ActivationRecord cand;

				if (item == null) {
					activity = null;
				} else {
					activity = item.activity;
				}

				if (activity != null && activity.hasCoordinates()) {
					String token = ReferenceTokenEncoder.buildReferenceToken(
							activity.program, activity.reference
					);
					LocationIndex index = (LocationIndex) svc.locationIndex;
					ProgramId program = activity.program;
					String reference = activity.reference;
					// ensureLoaded runs before the loaded check; if the map is still not loaded
					// afterwards, the result is status 3 and nothing is looked up.
					index.ensureLoaded();
					SweepResult res;
					if (!((IndexState) index.importer.state).loaded) {
						res = new SweepResult(
								3, null, "The cached location map is not ready"
						);
					} else {
						// Runtime and linkage failures in the index lookup become status 4 instead
						// of leaving get, so one failed lookup does not abort the whole list.
						try {
							res = new SweepResult(
									1, index.importer.findByReference(program, reference), ""
							);
						} catch (RuntimeException | LinkageError ex) {
							String message = LocationIndex.cleanMessage(ex.getMessage());
							res = new SweepResult(4, null, message);
						}
					}

					if (res.status == 1) {
						cand = (ActivationRecord) res.found;
					} else {
						cand = null;
					}

					// Only status 4 is reported to the message sink; the not-loaded case falls
					// back to the activity-built record without a message.
					if (res.status == 4) {
						svc.messageSink.accept(
								"Shared activation location reference lookup unavailable: "
										+ (String) res.message
						);
					}

					if (cand != null) {
						// The found record is rebuilt with all of its fields except distance,
						// which comes from this search entry.
						cand = new ActivationRecord(
								cand.token,
								cand.label,
								cand.pointType,
								cand.latitude,
								cand.longitude,
								item.distance,
								cand.sources
						);
					} else {
						String label;
						// An empty label falls back to the activity's describe text.
						if (activity.label.isEmpty()) {
							label = activity.describe();
						} else {
							label = activity.label;
						}

						PointType pointType = PointType.POINT;
						// The fallback record has a single source: the activity itself, with EXACT
						// relation, AUTHORITATIVE_SOURCE confidence and 0L.
						cand = new ActivationRecord(
								token,
								label,
								pointType,
								activity.latitude,
								activity.longitude,
								item.distance,
								Collections.unmodifiableList(
										new ArrayList(
												Collections.singletonList(
														new ScoredCandidate(
																activity,
																RelationType.EXACT,
																LocationConfidence.AUTHORITATIVE_SOURCE,
																0L
														)
												)
										)
								)
						);
					}
				} else {
					cand = null;
				}

				if (cand != null) {
					records.add(cand);
				}
			}

			int position = 0;
			ArrayList<ActivationRecord> copy = new ArrayList<ActivationRecord>(records.size());

			// The records are copied into a fresh list and wrapped as unmodifiable, so the
			// returned list cannot be changed through the result.
			for (int size = records.size(); position < size; position++) {
				copy.add(records.get(position));
			}

			selected = Collections.unmodifiableList(copy);
		} else {
			selected = Collections.emptyList();
		}

		return new LocationSearchResult(lookup, selected);
	}
}
