/*
 * Updates the Club Log panel's review text, and runs one step of a history import. Kinds 0 and 1
 * do nothing unless the panel still holds the same pending key object and request id, so a reply
 * to an older request does not overwrite a newer one. Kind 2 reviews one imported item and
 * schedules the next offset.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.List;

public final class ReviewHistoryUpdater implements Runnable {
    /**
     * What the fields hold depends on the kind: for kind 2, view holds the key string, generation
     * the offset and items the group.
     */
    public final int kind; public final Object owner; public final Object expected; public final Object view; public final Object items; public final int generation;
    public final int count;
    public ReviewHistoryUpdater(HistoryImporter owner, ExchangeBuilder expected, String key, int offset, ItemGroup group, int total) { this.kind = 2; this.owner = owner; this.expected = expected; this.view = key; this.generation = offset; this.items = group; this.count = total; }
    /**
     * The two ClubLogPanel constructors differ only in argument order: count before the view
     * selects kind 0, and count after the list selects kind 1.
     */
    public ReviewHistoryUpdater(ClubLogPanel owner, Object expected, int generation, int count, TextView view, List items) { this.kind = 0; this.owner = owner; this.expected = expected; this.generation = generation; this.count = count; this.view = view; this.items = items; }
    public ReviewHistoryUpdater(ClubLogPanel owner, Object expected, int generation, TextView view, List items, int count) { this.kind = 1; this.owner = owner; this.expected = expected; this.generation = generation; this.view = view; this.items = items; this.count = count; }
    @Override public final void run() { switch (kind) {
    case 0: {
        // The key check uses identity, not equals, and kind 0 matches against historyRequestId.
        ClubLogPanel host = (ClubLogPanel) owner; Object key = expected; int requestId = generation; int total = count; TextView textView = (TextView) view; List reviews = (List) items; if(host.pendingKey!=key||host.pendingKey==null||host.historyRequestId!=requestId)return;
        // A total of 0 hides the view, and a negative total shows the load-failure text.
        if(total==0) { textView.setVisibility(View.GONE); return; } textView.setVisibility(View.VISIBLE); Context context = host.context; String s;
        if(total<0) s = context.getString(R.string.clublog_history_reviews_load_failed);
        else { StringBuilder b = new StringBuilder(context.getResources().getQuantityString(R.plurals.clublog_history_reviews_heading, total, total)); for(ClublogHistoryReview review : (List<ClublogHistoryReview>) reviews) b.append(review.text).append('\n'); if(total>reviews.size()) b.append(context.getResources().getQuantityString(R.plurals.clublog_history_reviews_more, total-reviews.size(), total-reviews.size())); s = b.toString(); }
        // For total 5 with 3 loaded reviews, the text is the heading for 5, three review lines and
        // a more-line for 2.
        textView.setText(s); return; }
    case 1: {
        ClubLogPanel host = (ClubLogPanel) owner; Object key = expected; int requestId = generation; TextView textView = (TextView) view; List entries = (List) items; int total = count;
        // Kind 1 matches against blockedRequestId. A null list shows failure text; otherwise each
        // entry gives a callsign, UTC date and time line, then its reason or a default, plus a
        // count of entries beyond the list.
        if(host.pendingKey!=key||host.pendingKey==null||host.blockedRequestId!=requestId)return; String s; if(entries==null)s="Affected QSOs could not be loaded. Try reopening ClubLog."; else { StringBuilder b=new StringBuilder("QSOs needing review:\n"); for(CacheEntryKey entry : (List<CacheEntryKey>) entries) b.append(entry.callsign).append(" \u00b7 ").append(DateUtils.format(DateUtils.dateFormatter, entry.timestamp)).append(' ').append(DateUtils.format(DateUtils.colonTimeFormatter, entry.timestamp)).append(" UTC\n").append(entry.reason.isEmpty()?"Review this ClubLog receipt.":entry.reason).append("\n"); if(total>entries.size())b.append("And ").append(total-entries.size()).append(" more. Open the matching QSO in the logbook for its status.\n"); s=b.append("Keep the local QSO. Check ClubLog before resubmitting; a receipt may already exist.").toString(); }
        textView.setText(s); return; }
    default: {
        // A successful review logs the offset and schedules the next offset with the same total;
        // any Exception or LinkageError goes to reportFailure, and no next step is scheduled.
        HistoryImporter importer = (HistoryImporter) this.owner; ExchangeBuilder exchange = (ExchangeBuilder) expected; String key = (String) view; int offset = this.generation; ItemGroup group = (ItemGroup) items; int total = this.count; try { ((ClubLogUploader)importer.source).reviewImported(exchange, key, offset, group.label, Clock.wallClock.getAsLong()); AppSupport support = (AppSupport) importer.context; ((ClockHost) support.primary).log("CLUBLOG_HISTORY|event=REVIEW_RETAINED|offset=" + offset); importer.scheduleMerge(exchange, key, offset + 1, total, 100); } catch(Exception | LinkageError error) { importer.reportFailure(error); } return; } } }
}
