/*
 * Turns one entity object into one row insert. createQuery supplies an SQL INSERT whose column
 * list and ? placeholders depend on kind, and bind fills those placeholders from the matching
 * entity's fields. Both methods switch on the same final kind, so an adapter instance pairs one
 * statement text with one binding routine for its whole life. Placeholders are 1-based and
 * positional, so the order of bind calls in a case, not the field names, decides which column
 * receives a value. Kinds outside 0 to 28 take the default branch of both switches, which targets
 * operator_station_state with a RowRecord.
 */
package unnamed;

/**
 * Insert adapter shared by several entity types; the kind selects the entity,
 * the target table and the conflict strategy of the statement.
 */
public final class DatabaseInsertAdapter extends Clock {
	/**
	 * Selects the case in both bind and createQuery. Because it is final, the statement text and
	 * its binding cannot drift apart after construction. Values 0 to 28 have their own cases, and
	 * any other value, including a negative one, takes the default branch.
	 */
	public final int kind;

	/**
	 * Performs no check on kind. A value with no explicit case selects the default
	 * operator_station_state insert instead of failing here.
	 */
	public DatabaseInsertAdapter(int kind) {
		super();
		this.kind = kind;
	}

	/**
	 * Casts object to the entity type its kind expects and binds that entity's fields in
	 * placeholder order. Except for kind 22, which accepts two types, a mismatched object fails at
	 * the cast with ClassCastException before any parameter is bound. Nullable String fields take
	 * bindNull when null and bindString otherwise. Primitive longs and doubles are bound directly,
	 * and booleans become 1L or 0L because SQLite has no boolean storage class. Every numbered
	 * case ends in break, so no case runs into the next.
	 */
	@Override
	public final void bind(SqlStatement statement, Object object) {
		switch (this.kind) {
			case 0: {
				// The five values fill id, locationCount, referenceCount, builtAtMillis and
				// sourceSignature purely by position. None of these fields has a null branch.
				ClampedSample value = (ClampedSample)object;
				statement.bindLong(1, value.index);
				statement.bindLong(2, value.first);
				statement.bindLong(3, value.second);
				statement.bindLong(4, value.durationMs);
				// label is bound with bindString directly, unlike the null-checked texts in most
				// other cases.
				statement.bindString(5, value.label);
			}
			break;
			case 1: {
				// Three nullable texts are followed by two coordinates held as primitive doubles,
				// so latitude and longitude can never be bound as NULL here, unlike in kind 16.
				ActivationLocation value = (ActivationLocation)object;
				String locationId = value.locationId;
				if (locationId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, locationId);
				}
				String displayName = value.displayName;
				if (displayName == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, displayName);
				}
				String geometry = value.geometry;
				if (geometry == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, geometry);
				}
				// bindDouble on this statement type takes the value first and the parameter index
				// second, the reverse of bindString and bindLong; keep that order when adding
				// numeric columns.
				statement.bindDouble(value.latitude, 4);
				statement.bindDouble(value.longitude, 5);
			}
			break;
			case 2: {
				// Eight placeholders: three texts at 1 to 3, two primitive coordinates at 4 and 5,
				// then three more texts at 6 to 8.
				CatalogReferenceRow value = (CatalogReferenceRow)object;
				String programId = value.programId;
				if (programId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, programId);
				}
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, reference);
				}
				String name = value.name;
				if (name == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, name);
				}
				// Same value-then-index argument order for bindDouble as in kind 1.
				statement.bindDouble(value.latitude, 4);
				statement.bindDouble(value.longitude, 5);
				String jurisdiction = value.jurisdiction;
				if (jurisdiction == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, jurisdiction);
				}
				String verification = value.verification;
				if (verification == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, verification);
				}
				String provenance = value.provenance;
				if (provenance == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, provenance);
				}
			}
			break;
			case 3: {
				// Cases 3, 4 and 5 bind the same six parameters from a LocationProgramReference,
				// and only the conflict clause in createQuery differs between them. A change to
				// this column list has to be made in all three cases and in all three SQL strings.
				LocationProgramReference value = (LocationProgramReference)object;
				String locationId = value.locationId;
				if (locationId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, locationId);
				}
				// programId and evidence go straight to bindString with no null branch, unlike the
				// optional columns around them.
				statement.bindString(2, value.programId);
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, reference);
				}
				String relationship = value.relationship;
				if (relationship == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, relationship);
				}
				statement.bindString(5, value.evidence);
				// confirmedAtMillis is a primitive long, so it is never NULL, and a zero binds as
				// 0.
				statement.bindLong(6, value.confirmedAtMillis);
			}
			break;
			case 4: {
				// IGNORE variant: a row that collides with an existing unique key is skipped
				// without error, and the stored row stays as it was.
				LocationProgramReference value = (LocationProgramReference)object;
				String locationId = value.locationId;
				if (locationId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, locationId);
				}
				statement.bindString(2, value.programId);
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, reference);
				}
				String relationship = value.relationship;
				if (relationship == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, relationship);
				}
				statement.bindString(5, value.evidence);
				statement.bindLong(6, value.confirmedAtMillis);
			}
			break;
			case 5: {
				// REPLACE variant: a colliding row is removed and this one is written in its
				// place, so the latest insert wins.
				LocationProgramReference value = (LocationProgramReference)object;
				String locationId = value.locationId;
				if (locationId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, locationId);
				}
				statement.bindString(2, value.programId);
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, reference);
				}
				String relationship = value.relationship;
				if (relationship == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, relationship);
				}
				statement.bindString(5, value.evidence);
				statement.bindLong(6, value.confirmedAtMillis);
			}
			break;
			case 6: {
				// Both columns are bound without null branches. With IGNORE, a pair that violates
				// a unique constraint is dropped silently.
				NamePair value = (NamePair)object;
				statement.bindString(1, value.key);
				statement.bindString(2, value.value);
			}
			break;
			case 7: {
				// The label field fills the callsign column, and timestampMillis fills
				// learnedOrder. IGNORE keeps the first stored row for a colliding key.
				LabelledTimestamp value = (LabelledTimestamp)object;
				String callsign = value.label;
				if (callsign == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, callsign);
				}
				// timestampMillis is primitive, so only the callsign column can be NULL in this
				// row.
				statement.bindLong(2, value.timestampMillis);
			}
			break;
			case 8: {
				// Plain INSERT gets SQLite's default ABORT handling on a key collision.
				ActivityReferenceEntry value = (ActivityReferenceEntry)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String kind = value.kind;
				if (kind == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, kind);
				}
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, reference);
				}
				String name = value.name;
				if (name == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, name);
				}
				// active is stored as 1 or 0, and accessOrder follows it as a plain long.
				statement.bindLong(5, value.active ? 1L : 0L);
				statement.bindLong(6, value.accessOrder);
			}
			break;
			case 9: {
				// Two nullable texts, for id and sourceFingerprint.
				LocalCacheMigrationState value = (LocalCacheMigrationState)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String fingerprint = value.sourceFingerprint;
				if (fingerprint == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, fingerprint);
				}
			}
			break;
			case 10: {
				// ruleId and callsign may be null, but lastPresentedAtMillis is bound as a number
				// in every case.
				WatchRuleCooldown value = (WatchRuleCooldown)object;
				String ruleId = value.ruleId;
				if (ruleId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, ruleId);
				}
				String callsign = value.callsign;
				if (callsign == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, callsign);
				}
				statement.bindLong(3, value.lastPresentedAtMillis);
			}
			break;
			case 11: {
				// untilMillis sits between the scope text and the session id at parameter 3,
				// mirroring the column order of the SQL exactly.
				OperatorStationIgnore value = (OperatorStationIgnore)object;
				String callsign = value.callsign;
				if (callsign == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, callsign);
				}
				String scope = value.scope;
				if (scope == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, scope);
				}
				statement.bindLong(3, value.untilMillis);
				String sessionId = value.activitySessionId;
				if (sessionId == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, sessionId);
				}
			}
			break;
			case 12: {
				// Values are matched by position: id, sessionId, callsign and untilMillis land in
				// the id, kind, subject and untilMillis columns in that order.
				OperatorCqCandidateOverride value = (OperatorCqCandidateOverride)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String sessionId = value.sessionId;
				if (sessionId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, sessionId);
				}
				String callsign = value.callsign;
				if (callsign == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, callsign);
				}
				statement.bindLong(4, value.untilMillis);
			}
			break;
			case 13: {
				// sourceSignature fills the sourceFingerprint column at the second placeholder.
				OperatorMigrationState value = (OperatorMigrationState)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String signature = value.sourceSignature;
				if (signature == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, signature);
				}
			}
			break;
			case 14: {
				// Thirteen placeholders: four nullable texts, two timestamps, then seven flags
				// converted to 1 or 0. Case 21 binds the identical sequence, and only the conflict
				// clause of its SQL differs.
				OperatorActivitySession value = (OperatorActivitySession)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String kind = value.kind;
				if (kind == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, kind);
				}
				String programId = value.primaryProgramId;
				if (programId == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, programId);
				}
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, reference);
				}
				// startedAtMillis and endedAtMillis are primitives, so NULL can never reach
				// parameters 5 or 6 from here, and any absent time arrives as whatever number the
				// field holds.
				statement.bindLong(5, value.startedAtMillis);
				statement.bindLong(6, value.endedAtMillis);
				// The seven flags occupy 7 to 13 in the same order as the SQL column list;
				// inserting a new flag shifts every later index.
				statement.bindLong(7, value.active ? 1L : 0L);
				statement.bindLong(8, value.includePotaReferenceInComment ? 1L : 0L);
				statement.bindLong(9, value.qrzLogbookEnabled ? 1L : 0L);
				statement.bindLong(10, value.qrzLogbookSelectionSet ? 1L : 0L);
				statement.bindLong(11, value.clubLogEnabled ? 1L : 0L);
				statement.bindLong(12, value.lotwEnabled ? 1L : 0L);
				statement.bindLong(13, value.imported ? 1L : 0L);
			}
			break;
			case 15: {
				// transitionId feeds nullif(?, 0) in the SQL, so a value of 0 reaches the id
				// column as NULL while 42 is stored as 42. The other six columns map by position:
				// timestamp goes to atMillis, reasonCategory to reason and attempt to
				// attemptCount.
				ServiceReceipt value = (ServiceReceipt)object;
				statement.bindLong(1, value.transitionId);
				String qsoRecordId = value.qsoRecordId;
				if (qsoRecordId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, qsoRecordId);
				}
				String service = value.service;
				if (service == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, service);
				}
				statement.bindLong(4, value.timestamp);
				String state = value.state;
				if (state == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, state);
				}
				String reason = value.reasonCategory;
				if (reason == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, reason);
				}
				// attempt is the last placeholder, the seventh, matching attemptCount.
				statement.bindLong(7, value.attempt);
			}
			break;
			case 16: {
				// Twelve placeholders. Unlike in kinds 1 and 2, latitude and longitude are boxed
				// Doubles here, so a missing coordinate is stored as NULL instead of a number.
				OperatorActivationReference value = (OperatorActivationReference)object;
				String activitySessionId = value.activitySessionId;
				if (activitySessionId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, activitySessionId);
				}
				String programId = value.programId;
				if (programId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, programId);
				}
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, reference);
				}
				String name = value.name;
				if (name == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, name);
				}
				Double latitude = value.latitude;
				if (latitude == null) {
					statement.bindNull(5);
				} else {
					// Unboxing happens only after the null check, because calling doubleValue on a
					// null Double would throw NullPointerException.
					statement.bindDouble(latitude.doubleValue(), 5);
				}
				Double longitude = value.longitude;
				if (longitude == null) {
					statement.bindNull(6);
				} else {
					statement.bindDouble(longitude.doubleValue(), 6);
				}
				String jurisdiction = value.jurisdiction;
				if (jurisdiction == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, jurisdiction);
				}
				String verification = value.verification;
				if (verification == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, verification);
				}
				String provenance = value.provenance;
				if (provenance == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, provenance);
				}
				String origin = value.origin;
				if (origin == null) {
					statement.bindNull(10);
				} else {
					statement.bindString(10, origin);
				}
				// ordinal and isPrimary are bound last as numbers, with isPrimary as 1 or 0.
				statement.bindLong(11, value.ordinal);
				statement.bindLong(12, value.isPrimary ? 1L : 0L);
			}
			break;
			case 17: {
				// Eight placeholders; message is the only text without a null branch.
				ClublogSyncRecord value = (ClublogSyncRecord)object;
				String qsoRecordId = value.qsoRecordId;
				if (qsoRecordId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, qsoRecordId);
				}
				String stationCallsign = value.stationCallsign;
				if (stationCallsign == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, stationCallsign);
				}
				String state = value.state;
				if (state == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, state);
				}
				statement.bindString(4, value.message);
				String uploadAdif = value.uploadAdif;
				if (uploadAdif == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, uploadAdif);
				}
				String remoteAdif = value.remoteAdif;
				if (remoteAdif == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, remoteAdif);
				}
				// The two timestamps are primitives bound at 7 and 8.
				statement.bindLong(7, value.qsoStartMillis);
				statement.bindLong(8, value.updatedAtMillis);
			}
			break;
			case 18: {
				// nextOffset is the only numeric column and is bound last, at 4.
				ClublogHistoryProgress value = (ClublogHistoryProgress)object;
				String stationCallsign = value.stationCallsign;
				if (stationCallsign == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, stationCallsign);
				}
				String accountFingerprint = value.accountFingerprint;
				if (accountFingerprint == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, accountFingerprint);
				}
				String remoteFingerprint = value.remoteFingerprint;
				if (remoteFingerprint == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, remoteFingerprint);
				}
				statement.bindLong(4, value.nextOffset);
			}
			break;
			case 19: {
				// Here the fingerprints are bound remote first, then account, matching this
				// table's column list. Case 20 binds account first, then remote, so copying code
				// between the two review cases requires reordering.
				ClublogHistoryReview value = (ClublogHistoryReview)object;
				String stationCallsign = value.stationCallsign;
				if (stationCallsign == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, stationCallsign);
				}
				String remoteFingerprint = value.remoteFingerprint;
				if (remoteFingerprint == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, remoteFingerprint);
				}
				String accountFingerprint = value.accountFingerprint;
				if (accountFingerprint == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, accountFingerprint);
				}
				String remoteAdif = value.remoteAdif;
				if (remoteAdif == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, remoteAdif);
				}
				String reason = value.reason;
				if (reason == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, reason);
				}
				// recordedAtMillis is bound at 6 as a long.
				statement.bindLong(6, value.recordedAtMillis);
			}
			break;
			case 20: {
				// The account fingerprint comes before the remote fingerprint, mirroring the
				// lotw_history_reviews column list rather than the clublog one.
				LotwHistoryReview value = (LotwHistoryReview)object;
				String stationCallsign = value.stationCallsign;
				if (stationCallsign == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, stationCallsign);
				}
				String accountFingerprint = value.accountFingerprint;
				if (accountFingerprint == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, accountFingerprint);
				}
				String remoteFingerprint = value.remoteFingerprint;
				if (remoteFingerprint == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, remoteFingerprint);
				}
				String remoteAdif = value.remoteAdif;
				if (remoteAdif == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, remoteAdif);
				}
				String reason = value.reason;
				if (reason == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, reason);
				}
				statement.bindLong(6, value.recordedAtMillis);
			}
			break;
			case 21: {
				// Same binding as case 14. The SQL uses INSERT OR IGNORE, so an existing session
				// with the same key is kept and this row is dropped without error.
				OperatorActivitySession value = (OperatorActivitySession)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String kind = value.kind;
				if (kind == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, kind);
				}
				String programId = value.primaryProgramId;
				if (programId == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, programId);
				}
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, reference);
				}
				statement.bindLong(5, value.startedAtMillis);
				statement.bindLong(6, value.endedAtMillis);
				statement.bindLong(7, value.active ? 1L : 0L);
				statement.bindLong(8, value.includePotaReferenceInComment ? 1L : 0L);
				statement.bindLong(9, value.qrzLogbookEnabled ? 1L : 0L);
				statement.bindLong(10, value.qrzLogbookSelectionSet ? 1L : 0L);
				statement.bindLong(11, value.clubLogEnabled ? 1L : 0L);
				statement.bindLong(12, value.lotwEnabled ? 1L : 0L);
				statement.bindLong(13, value.imported ? 1L : 0L);
			}
			break;
			case 22: {
				// Upload rows arrive either as LotwReceipt or as the SweepStatus that the upload
				// queue builds; both carry the same nine columns.
				if (object instanceof SweepStatus) {
					// Tested before the LotwReceipt cast, because passing a SweepStatus to that
					// cast would throw ClassCastException.
					SweepStatus row = (SweepStatus) object;
					// The helper folds the null check into one call for the six text columns; the
					// three longs that follow are bound directly.
					bindTextOrNull(statement, 1, row.sessionId);
					bindTextOrNull(statement, 2, row.ownerId);
					bindTextOrNull(statement, 3, row.status);
					bindTextOrNull(statement, 4, row.summary);
					bindTextOrNull(statement, 5, row.label);
					bindTextOrNull(statement, 6, row.remoteAdif);
					statement.bindLong(7, row.qsoStartMillis);
					statement.bindLong(8, row.updatedAt);
					statement.bindLong(9, row.attempts);
					// This break leaves the whole switch, not just the if, so the LotwReceipt code
					// below never runs for a SweepStatus.
					break;
				}
				// Reached only when object is not a SweepStatus, and anything other than a
				// LotwReceipt fails at this cast. sessionId, ownerId, status, summary, label and
				// detail feed qsoRecordId, stationCallsign, state, message, contactJson and
				// remoteAdif, in that order.
				LotwReceipt value = (LotwReceipt)object;
				String qsoRecordId = value.sessionId;
				if (qsoRecordId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, qsoRecordId);
				}
				String stationCallsign = value.ownerId;
				if (stationCallsign == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, stationCallsign);
				}
				String state = value.status;
				if (state == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, state);
				}
				String message = value.summary;
				if (message == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, message);
				}
				String contactJson = value.label;
				if (contactJson == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, contactJson);
				}
				String remoteAdif = value.detail;
				if (remoteAdif == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, remoteAdif);
				}
				// startedAt, updatedAt and attempts take parameters 7 to 9 as longs, the same
				// slots the SweepStatus branch uses.
				statement.bindLong(7, value.startedAt);
				statement.bindLong(8, value.updatedAt);
				statement.bindLong(9, value.attempts);
			}
			break;
			case 23: {
				// Three nullable texts; nextDate is stored as text, not as a millisecond count.
				LotwHistoryProgress value = (LotwHistoryProgress)object;
				String stationCallsign = value.stationCallsign;
				if (stationCallsign == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, stationCallsign);
				}
				String accountFingerprint = value.accountFingerprint;
				if (accountFingerprint == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, accountFingerprint);
				}
				String nextDate = value.nextDate;
				if (nextDate == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, nextDate);
				}
			}
			break;
			case 24: {
				// The id field fills the bookId column. Ten placeholders: five nullable texts, two
				// flags as 1 or 0, then three longs.
				LocalBook value = (LocalBook)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String ownerCallsign = value.ownerCallsign;
				if (ownerCallsign == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, ownerCallsign);
				}
				String name = value.name;
				if (name == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, name);
				}
				String startDate = value.startDate;
				if (startDate == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, startDate);
				}
				String endDate = value.endDate;
				if (endDate == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, endDate);
				}
				statement.bindLong(6, value.enabled ? 1L : 0L);
				statement.bindLong(7, value.baselineComplete ? 1L : 0L);
				statement.bindLong(8, value.validatedAtMillis);
				statement.bindLong(9, value.lastVerifiedAtMillis);
				statement.bindLong(10, value.historyNextLogId);
			}
			break;
			case 25: {
				// Thirteen placeholders: nine nullable texts bound in column order, then
				// qsoStartMillis, the insertAttempted flag as 1 or 0, attemptCount and
				// updatedAtMillis.
				QrzSyncRecord value = (QrzSyncRecord)object;
				String qsoRecordId = value.qsoRecordId;
				if (qsoRecordId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, qsoRecordId);
				}
				String bookId = value.bookId;
				if (bookId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, bookId);
				}
				String state = value.state;
				if (state == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, state);
				}
				String remoteLogId = value.remoteLogId;
				if (remoteLogId == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, remoteLogId);
				}
				String reasonCode = value.reasonCode;
				if (reasonCode == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, reasonCode);
				}
				String reasonText = value.reasonText;
				if (reasonText == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, reasonText);
				}
				String uploadAdif = value.uploadAdif;
				if (uploadAdif == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, uploadAdif);
				}
				String identityJson = value.identityJson;
				if (identityJson == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, identityJson);
				}
				String remoteAdif = value.remoteAdif;
				if (remoteAdif == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, remoteAdif);
				}
				statement.bindLong(10, value.qsoStartMillis);
				statement.bindLong(11, value.insertAttempted ? 1L : 0L);
				statement.bindLong(12, value.attemptCount);
				statement.bindLong(13, value.updatedAtMillis);
			}
			break;
			case 26: {
				// qsoId fills qsoRecordId and side fills side; ordinal is the only number, at 7.
				QsoReference value = (QsoReference)object;
				String qsoRecordId = value.qsoId;
				if (qsoRecordId == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, qsoRecordId);
				}
				String party = value.side;
				if (party == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, party);
				}
				String programId = value.programId;
				if (programId == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, programId);
				}
				String reference = value.reference;
				if (reference == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, reference);
				}
				String name = value.name;
				if (name == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, name);
				}
				String jurisdiction = value.jurisdiction;
				if (jurisdiction == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, jurisdiction);
				}
				statement.bindLong(7, value.ordinal);
			}
			break;
			case 27: {
				// The row is the DAO's StoredQso: callsign, start/end, loggedBand, rst, imported and
				// localCommitMillis stand under its partner, startMillis/endMillis, adifBand,
				// exchangeSent/Received, deleted and lastChangeMillis fields.
				StoredQso value = (StoredQso)object;
				// Thirty-four placeholders, so adding or removing a column here shifts every later
				// index. Any such change must be matched in the SQL column list and its count of
				// question marks.
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String importIdentity = value.importIdentity;
				if (importIdentity == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, importIdentity);
				}
				String callsign = value.partner;
				if (callsign == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, callsign);
				}
				// The start, end and contact-established times occupy 4 to 6 as raw longs and are
				// never NULL.
				statement.bindLong(4, value.startMillis);
				statement.bindLong(5, value.endMillis);
				statement.bindLong(6, value.contactEstablishedMillis);
				String contactTimeSource = value.contactTimeSource;
				if (contactTimeSource == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, contactTimeSource);
				}
				String mode = value.mode;
				if (mode == null) {
					statement.bindNull(8);
				} else {
					statement.bindString(8, mode);
				}
				String adifMode = value.adifMode;
				if (adifMode == null) {
					statement.bindNull(9);
				} else {
					statement.bindString(9, adifMode);
				}
				String adifSubmode = value.adifSubmode;
				if (adifSubmode == null) {
					statement.bindNull(10);
				} else {
					statement.bindString(10, adifSubmode);
				}
				String loggedBand = value.adifBand;
				if (loggedBand == null) {
					statement.bindNull(11);
				} else {
					statement.bindString(11, loggedBand);
				}
				String band = value.band;
				if (band == null) {
					statement.bindNull(12);
				} else {
					statement.bindString(12, band);
				}
				// frequencyHz is a primitive long, so a missing frequency is stored as whatever
				// number the field holds, not as NULL.
				statement.bindLong(13, value.frequencyHz);
				String gridSquare = value.gridSquare;
				if (gridSquare == null) {
					statement.bindNull(14);
				} else {
					statement.bindString(14, gridSquare);
				}
				String myGridSquare = value.myGridSquare;
				if (myGridSquare == null) {
					statement.bindNull(15);
				} else {
					statement.bindString(15, myGridSquare);
				}
				String rstSent = value.exchangeSent;
				if (rstSent == null) {
					statement.bindNull(16);
				} else {
					statement.bindString(16, rstSent);
				}
				String rstReceived = value.exchangeReceived;
				if (rstReceived == null) {
					statement.bindNull(17);
				} else {
					statement.bindString(17, rstReceived);
				}
				String contactState = value.contactState;
				if (contactState == null) {
					statement.bindNull(18);
				} else {
					statement.bindString(18, contactState);
				}
				String contactCounty = value.contactCounty;
				if (contactCounty == null) {
					statement.bindNull(19);
				} else {
					statement.bindString(19, contactCounty);
				}
				String contactCountry = value.contactCountry;
				if (contactCountry == null) {
					statement.bindNull(20);
				} else {
					statement.bindString(20, contactCountry);
				}
				String contactDxcc = value.contactDxcc;
				if (contactDxcc == null) {
					statement.bindNull(21);
				} else {
					statement.bindString(21, contactDxcc);
				}
				String stationCallsign = value.stationCallsign;
				if (stationCallsign == null) {
					statement.bindNull(22);
				} else {
					statement.bindString(22, stationCallsign);
				}
				String theirPotaPark = value.theirPotaPark;
				if (theirPotaPark == null) {
					statement.bindNull(23);
				} else {
					statement.bindString(23, theirPotaPark);
				}
				// Flags at 24, 31, 32 and 33 are stored as 1 or 0.
				statement.bindLong(24, value.theirPotaActivator ? 1L : 0L);
				String activityKind = value.activityKind;
				if (activityKind == null) {
					statement.bindNull(25);
				} else {
					statement.bindString(25, activityKind);
				}
				String activitySessionId = value.activitySessionId;
				if (activitySessionId == null) {
					statement.bindNull(26);
				} else {
					statement.bindString(26, activitySessionId);
				}
				String myActivityReference = value.myActivityReference;
				if (myActivityReference == null) {
					statement.bindNull(27);
				} else {
					statement.bindString(27, myActivityReference);
				}
				String myPotaLocation = value.myPotaLocation;
				if (myPotaLocation == null) {
					statement.bindNull(28);
				} else {
					statement.bindString(28, myPotaLocation);
				}
				String theirSotaSummit = value.theirSotaSummit;
				if (theirSotaSummit == null) {
					statement.bindNull(29);
				} else {
					statement.bindString(29, theirSotaSummit);
				}
				String theirPotaLocation = value.theirPotaLocation;
				if (theirPotaLocation == null) {
					statement.bindNull(30);
				} else {
					statement.bindString(30, theirPotaLocation);
				}
				statement.bindLong(31, value.theirSotaActivator ? 1L : 0L);
				statement.bindLong(32, value.includePotaReferenceInComment ? 1L : 0L);
				statement.bindLong(33, value.deleted ? 1L : 0L);
				// This is the final placeholder. With INSERT OR IGNORE, a row that collides on a
				// unique key is skipped and the stored contact is left unchanged.
				statement.bindLong(34, value.lastChangeMillis);
			}
			break;
			case 28: {
				// id is a primitive long bound at 1, and only sessionId may be NULL.
				OperatorRuntimeState value = (OperatorRuntimeState)object;
				statement.bindLong(1, value.id);
				String sessionId = value.sessionId;
				if (sessionId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, sessionId);
				}
				statement.bindLong(3, value.updatedAtMillis);
			}
			break;
			default: {
				// Reached for every kind outside 0 to 28, and the object must be a RowRecord.
				// Twenty-one placeholders, with sessionId going to the operatingSessionId column
				// and the numeric columns at 7, 8, 9, 17 and 19.
				RowRecord value = (RowRecord)object;
				String id = value.id;
				if (id == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, id);
				}
				String sessionId = value.sessionId;
				if (sessionId == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, sessionId);
				}
				String callsign = value.callsign;
				if (callsign == null) {
					statement.bindNull(3);
				} else {
					statement.bindString(3, callsign);
				}
				String mode = value.mode;
				if (mode == null) {
					statement.bindNull(4);
				} else {
					statement.bindString(4, mode);
				}
				String band = value.band;
				if (band == null) {
					statement.bindNull(5);
				} else {
					statement.bindString(5, band);
				}
				String state = value.state;
				if (state == null) {
					statement.bindNull(6);
				} else {
					statement.bindString(6, state);
				}
				// lastHeardMillis, updatedAtMillis and heardCount are bound directly as longs at 7
				// to 9.
				statement.bindLong(7, value.lastHeardMillis);
				statement.bindLong(8, value.updatedAtMillis);
				statement.bindLong(9, value.heardCount);
				String grid = value.grid;
				if (grid == null) {
					statement.bindNull(10);
				} else {
					statement.bindString(10, grid);
				}
				String country = value.country;
				if (country == null) {
					statement.bindNull(11);
				} else {
					statement.bindString(11, country);
				}
				String states = value.states;
				if (states == null) {
					statement.bindNull(12);
				} else {
					statement.bindString(12, states);
				}
				String lastRx = value.lastRx;
				if (lastRx == null) {
					statement.bindNull(13);
				} else {
					statement.bindString(13, lastRx);
				}
				String lastTx = value.lastTx;
				if (lastTx == null) {
					statement.bindNull(14);
				} else {
					statement.bindString(14, lastTx);
				}
				String psk = value.psk;
				if (psk == null) {
					statement.bindNull(15);
				} else {
					statement.bindString(15, psk);
				}
				String pota = value.pota;
				if (pota == null) {
					statement.bindNull(16);
				} else {
					statement.bindString(16, pota);
				}
				statement.bindLong(17, value.lastPotaCqMillis);
				String sota = value.sota;
				if (sota == null) {
					statement.bindNull(18);
				} else {
					statement.bindString(18, sota);
				}
				statement.bindLong(19, value.lastSotaCqMillis);
				String qrz = value.qrz;
				if (qrz == null) {
					statement.bindNull(20);
				} else {
					statement.bindString(20, qrz);
				}
				String detailJson = value.detailJson;
				if (detailJson == null) {
					statement.bindNull(21);
				} else {
					statement.bindString(21, detailJson);
				}
			}
		}
	}

	/**
	 * Returns a fixed string per kind that never depends on the bound object. For each kind, bind
	 * fills placeholders in the order of that string's column list, for example five for kind 0
	 * and thirty-four for kind 27, so the two methods stay correct only while they change
	 * together.
	 */
	@Override
	public final String createQuery() {
		switch (this.kind) {
			case 0:
				// REPLACE: a unique-key collision deletes the old row before the new one is
				// inserted, so this insert also serves to overwrite the catalog state.
				return "INSERT OR REPLACE INTO `activation_location_catalog_state` (`id`,`locationCount`,`referenceCount`,`builtAtMillis`,`sourceSignature`) VALUES (?,?,?,?,?)";
			case 1:
				// ABORT is SQLite's default conflict action; on a constraint violation it undoes
				// only this statement's changes and reports an error.
				return "INSERT OR ABORT INTO `activation_locations` (`locationId`,`displayName`,`geometry`,`latitude`,`longitude`) VALUES (?,?,?,?,?)";
			case 2:
				return "INSERT OR ABORT INTO `activation_catalog_references` (`programId`,`reference`,`name`,`latitude`,`longitude`,`jurisdiction`,`verification`,`provenance`) VALUES (?,?,?,?,?,?,?,?)";
			// Kinds 3, 4 and 5 share one column list and differ only in the conflict clause, which
			// lets a caller choose between failing, skipping or overwriting on a collision.
			case 3:
				return "INSERT OR ABORT INTO `location_program_references` (`locationId`,`programId`,`reference`,`relationship`,`evidence`,`confirmedAtMillis`) VALUES (?,?,?,?,?,?)";
			case 4:
				return "INSERT OR IGNORE INTO `location_program_references` (`locationId`,`programId`,`reference`,`relationship`,`evidence`,`confirmedAtMillis`) VALUES (?,?,?,?,?,?)";
			case 5:
				return "INSERT OR REPLACE INTO `location_program_references` (`locationId`,`programId`,`reference`,`relationship`,`evidence`,`confirmedAtMillis`) VALUES (?,?,?,?,?,?)";
			case 6:
				// IGNORE skips a conflicting row without raising an error.
				return "INSERT OR IGNORE INTO `Dependency` (`work_spec_id`,`prerequisite_id`) VALUES (?,?)";
			case 7:
				return "INSERT OR IGNORE INTO `callsign_hash_cache` (`callsign`,`learnedOrder`) VALUES (?,?)";
			case 8:
				// Statements without an OR clause get SQLite's default ABORT conflict handling.
				return "INSERT INTO `activity_reference_cache` (`id`,`kind`,`reference`,`name`,`active`,`accessOrder`) VALUES (?,?,?,?,?,?)";
			case 9:
				return "INSERT INTO `local_cache_migration_state` (`id`,`sourceFingerprint`) VALUES (?,?)";
			case 10:
				return "INSERT INTO `watch_rule_cooldowns` (`ruleId`,`callsign`,`lastPresentedAtMillis`) VALUES (?,?,?)";
			case 11:
				return "INSERT INTO `operator_station_ignores` (`callsign`,`scope`,`untilMillis`,`activitySessionId`) VALUES (?,?,?,?)";
			case 12:
				return "INSERT INTO `operator_cq_candidate_overrides` (`id`,`kind`,`subject`,`untilMillis`) VALUES (?,?,?,?)";
			case 13:
				return "INSERT INTO `operator_migration_state` (`id`,`sourceFingerprint`) VALUES (?,?)";
			case 14:
				return "INSERT INTO `operator_activity_sessions` (`id`,`kind`,`primaryProgramId`,`reference`,`startedAtMillis`,`endedAtMillis`,`active`,`includePotaReferenceInComment`,`qrzLogbookEnabled`,`qrzLogbookSelectionSet`,`clubLogEnabled`,`lotwEnabled`,`imported`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			case 15:
				// nullif(?, 0) yields NULL when the bound id is 0 and passes any other value
				// through unchanged.
				return "INSERT OR ABORT INTO `qso_service_events` (`id`,`qsoRecordId`,`service`,`atMillis`,`state`,`reason`,`attemptCount`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
			case 16:
				return "INSERT INTO `operator_activation_references` (`activitySessionId`,`programId`,`reference`,`name`,`latitude`,`longitude`,`jurisdiction`,`verification`,`provenance`,`origin`,`ordinal`,`isPrimary`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
			case 17:
				return "INSERT INTO `clublog_sync` (`qsoRecordId`,`stationCallsign`,`state`,`message`,`uploadAdif`,`remoteAdif`,`qsoStartMillis`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?)";
			case 18:
				return "INSERT INTO `clublog_history_progress` (`stationCallsign`,`accountFingerprint`,`remoteFingerprint`,`nextOffset`) VALUES (?,?,?,?)";
			case 19:
				return "INSERT INTO `clublog_history_reviews` (`stationCallsign`,`remoteFingerprint`,`accountFingerprint`,`remoteAdif`,`reason`,`recordedAtMillis`) VALUES (?,?,?,?,?,?)";
			case 20:
				return "INSERT INTO `lotw_history_reviews` (`stationCallsign`,`accountFingerprint`,`remoteFingerprint`,`remoteAdif`,`reason`,`recordedAtMillis`) VALUES (?,?,?,?,?,?)";
			case 21:
				// Same columns as kind 14 but with IGNORE, so an existing session survives a
				// second insert with the same key.
				return "INSERT OR IGNORE INTO `operator_activity_sessions` (`id`,`kind`,`primaryProgramId`,`reference`,`startedAtMillis`,`endedAtMillis`,`active`,`includePotaReferenceInComment`,`qrzLogbookEnabled`,`qrzLogbookSelectionSet`,`clubLogEnabled`,`lotwEnabled`,`imported`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			case 22:
				return "INSERT INTO `lotw_sync` (`qsoRecordId`,`stationCallsign`,`state`,`message`,`contactJson`,`remoteAdif`,`qsoStartMillis`,`updatedAtMillis`,`attemptCount`) VALUES (?,?,?,?,?,?,?,?,?)";
			case 23:
				return "INSERT INTO `lotw_history_progress` (`stationCallsign`,`accountFingerprint`,`nextDate`) VALUES (?,?,?)";
			case 24:
				return "INSERT INTO `qrz_logbook_books` (`bookId`,`ownerCallsign`,`name`,`startDate`,`endDate`,`enabled`,`baselineComplete`,`validatedAtMillis`,`lastVerifiedAtMillis`,`historyNextLogId`) VALUES (?,?,?,?,?,?,?,?,?,?)";
			case 25:
				return "INSERT INTO `qrz_logbook_sync` (`qsoRecordId`,`bookId`,`state`,`remoteLogId`,`reasonCode`,`reasonText`,`uploadAdif`,`identityJson`,`remoteAdif`,`qsoStartMillis`,`insertAttempted`,`attemptCount`,`updatedAtMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			case 26:
				return "INSERT INTO `operator_qso_activity_references` (`qsoRecordId`,`side`,`programId`,`reference`,`name`,`jurisdiction`,`ordinal`) VALUES (?,?,?,?,?,?,?)";
			case 27:
				// The column names here differ from the StoredQso field names, so the positional
				// order in case 27 of bind is the only link between them.
				return "INSERT OR IGNORE INTO `operator_qsos` (`id`,`importIdentity`,`callsign`,`qsoStartMillis`,`qsoEndMillis`,`contactEstablishedMillis`,`contactTimeSource`,`mode`,`adifMode`,`adifSubmode`,`loggedBand`,`band`,`frequencyHz`,`gridSquare`,`myGridSquare`,`rstSent`,`rstReceived`,`contactState`,`contactCounty`,`contactCountry`,`contactDxcc`,`stationCallsign`,`theirPotaPark`,`theirPotaActivator`,`activityKind`,`activitySessionId`,`myActivityReference`,`myPotaLocation`,`theirSotaSummit`,`theirPotaLocation`,`theirSotaActivator`,`includePotaReferenceInComment`,`imported`,`localCommitMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			case 28:
				return "INSERT INTO `operator_runtime_state` (`id`,`sessionId`,`updatedAtMillis`) VALUES (?,?,?)";
			default:
				// Fallback statement for every kind that has no case of its own, paired with the
				// RowRecord branch of bind.
				return "INSERT INTO `operator_station_state` (`id`,`operatingSessionId`,`callsign`,`mode`,`band`,`state`,`lastHeardMillis`,`updatedAtMillis`,`heardCount`,`grid`,`country`,`states`,`lastRx`,`lastTx`,`psk`,`pota`,`lastPotaCqMillis`,`sota`,`lastSotaCqMillis`,`qrz`,`detailJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}
	}

	/**
	 * Binds NULL for a null string and the text otherwise. Only the SweepStatus branch of kind 22
	 * uses it.
	 */
	private static void bindTextOrNull(SqlStatement statement, int index, String value) {
		if (value == null) {
			statement.bindNull(index);
		} else {
			statement.bindString(index, value);
		}
	}
}
