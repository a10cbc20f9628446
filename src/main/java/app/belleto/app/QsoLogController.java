/*
 * Keeps the in-memory canonical QSO log as an ordered list of entries plus a set of their identity
 * keys, so each identity appears at most once. Every method is synchronized, and each mutator
 * bumps a revision counter when it changes the log, so callers can detect changes by comparing
 * revisions. Removals rebuild the key set from the entries that remain, while replace updates it
 * in place.
 */
package app.belleto.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/** Synchronous canonical-log ownership. No method starts an executor or thread. */
final class QsoLogController {
    private final ArrayList<QsoLogEntry> entries = new ArrayList<>();
    private final LinkedHashSet<String> identityKeys = new LinkedHashSet<>();
    /**
     * replaceAll bumps this even when the new contents equal the old.
     */
    private long revision;

    synchronized void replaceAll(List<QsoLogEntry> replacement) {
        entries.clear();
        identityKeys.clear();
        if (replacement != null) {
            for (QsoLogEntry entry : replacement) {
                // The first entry with each identity wins; nulls and later duplicates are dropped.
                if (entry != null && identityKeys.add(entry.identityKey())) {
                    entries.add(entry);
                }
            }
        }
        revision++;
    }

    synchronized boolean addIfAbsent(QsoLogEntry entry) {
        if (entry == null) return false;
        String identityKey = entry.identityKey();
        // The set add also serves as the membership test, so the entry is stored only when its key
        // is new.
        if (!identityKeys.add(identityKey)) return false;
        entries.add(entry);
        revision++;
        return true;
    }

    synchronized int addAllIfAbsent(List<QsoLogEntry> additions) {
        int added = 0;
        if (additions == null) return added;
        for (QsoLogEntry entry : additions) {
            // The monitor is reentrant, so this nested call is allowed. Each added entry bumps
            // revision on its own, so two additions raise it by two.
            if (addIfAbsent(entry)) added++;
        }
        return added;
    }

    synchronized int removeIf(Predicate<QsoLogEntry> predicate) {
        if (predicate == null) return 0;
        int before = entries.size();
        entries.removeIf(predicate);
        int removed = before - entries.size();
        // The whole key set is rebuilt, because the predicate does not say which keys were
        // removed.
        if (removed > 0) rebuildIdentityIndex();
        return removed;
    }

    synchronized boolean remove(QsoLogEntry target) {
        if (target == null) return false;
        // Removes every entry that has the target's identity key, not only the same object.
        boolean removed = entries.removeIf(entry -> same(entry, target));
        if (removed) rebuildIdentityIndex();
        return removed;
    }

    synchronized boolean replace(QsoLogEntry original, QsoLogEntry replacement) {
        for (int index = 0; index < entries.size(); index++) {
            if (!same(entries.get(index), original)) continue;
            // A null replacement is refused, but only once the original has been found.
            if (replacement == null) return false;
            String oldKey = entries.get(index).identityKey();
            String newKey = replacement.identityKey();
            // A replacement may not take an identity key that another entry already owns, which
            // keeps keys unique.
            if (!oldKey.equals(newKey) && identityKeys.contains(newKey)) return false;
            entries.set(index, replacement);
            identityKeys.remove(oldKey);
            identityKeys.add(newKey);
            revision++;
            return true;
        }
        return false;
    }

    synchronized boolean containsIdentity(String identityKey) {
        return identityKeys.contains(identityKey);
    }

    synchronized List<QsoLogEntry> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    synchronized int size() {
        return entries.size();
    }

    synchronized long revision() {
        return revision;
    }

    synchronized List<QsoLogEntry> missingFrom(List<QsoLogEntry> candidates,
                                               Function<QsoLogEntry, String> identity) {
        if (candidates == null || candidates.isEmpty() || identity == null) {
            return Collections.emptyList();
        }
        Set<String> known = new LinkedHashSet<>();
        for (QsoLogEntry entry : entries) {
            // Uses the caller's identity function rather than identityKey, so this match can be
            // looser or stricter than the log's own rule.
            known.add(identity.apply(entry));
        }
        ArrayList<QsoLogEntry> missing = new ArrayList<>();
        for (QsoLogEntry entry : candidates) {
            // Adding candidate keys to known also drops repeats among the candidates: of two
            // candidates with the same identity, only the first is returned.
            if (entry != null && known.add(identity.apply(entry))) missing.add(entry);
        }
        return Collections.unmodifiableList(missing);
    }

    private static boolean same(QsoLogEntry left, QsoLogEntry right) {
        return left != null && right != null && left.identityKey().equals(right.identityKey());
    }

    private void rebuildIdentityIndex() {
        identityKeys.clear();
        for (QsoLogEntry entry : entries) identityKeys.add(entry.identityKey());
        // Each removal bumps revision here, once per rebuild.
        revision++;
    }
}
