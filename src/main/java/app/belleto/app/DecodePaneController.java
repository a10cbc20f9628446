/*
 * Drives the decode list. Inputs are projected into Items, and the work is skipped when the source
 * key or projection key repeats. Rows go to an adapter that keeps the scroll position across
 * replacements by matching stable row ids. A touch stabilizer, fed from the list view's own touch
 * dispatch, can hold new rows back while a spot row is being touched, and a delayed settle task
 * later applies them. Rows are drawn through the Renderer, whose binding key lets the adapter
 * reuse a view and only refresh its age text.
 */
package app.belleto.app;

import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * Owns the Decode ListView state: row projection, filter selection,
 * stable row identity, scroll-preserving updates and refresh of cached item views.
 */
final class DecodePaneController {
    /**
     * These constants are also the adapter's view types, so they must stay within 0 to
     * ITEM_TYPE_COUNT - 1.
     */
    static final int ITEM_SUMMARY = 0;
    static final int ITEM_EMPTY = 1;
    static final int ITEM_GROUP = 2;
    static final int ITEM_HEADER = 3;
    static final int ITEM_SPOT = 4;
    /**
     * This relies on ITEM_SPOT being the highest type; a new type above it must update this count.
     */
    private static final int ITEM_TYPE_COUNT = ITEM_SPOT + 1;

    /**
     * bindingKey must change whenever an item's rendered content would change, because getView
     * reuses a row with matching type and key without re-rendering it.
     */
    interface Renderer {
        RenderedView render(Item item);
        String bindingKey(Item item);
        void refreshAge(View row, RenderedRow rendered);
    }

    static final class RenderedView {
        final View view;
        final TextView ageView;

        RenderedView(View view, TextView ageView) {
            this.view = view;
            this.ageView = ageView;
        }
    }


    /**
     * Stored as the view tag. getView, refreshVisibleAges and the test probes recognize rows built
     * here by this tag.
     */
    static final class RenderedRow {
        final int type;
        final String bindingKey;
        final DecodedSpot spot;
        final TextView ageView;

        RenderedRow(int type, String bindingKey, DecodedSpot spot, TextView ageView) {
            this.type = type;
            this.bindingKey = bindingKey;
            this.spot = spot;
            this.ageView = ageView;
        }
    }

    static final class Item {
        final int type;
        final long id;
        final String text;
        final DecodedSpot spot;
        final int decoded;
        final int cq;
        final int directed;
        final int other;
        final int suspect;
        final int transmitted;

        private Item(int type, long id, String text, DecodedSpot spot,
                     int decoded, int cq, int directed, int other,
                     int suspect, int transmitted) {
            this.type = type;
            this.id = id;
            this.text = text == null ? "" : text;
            this.spot = spot;
            this.decoded = decoded;
            this.cq = cq;
            this.directed = directed;
            this.other = other;
            this.suspect = suspect;
            this.transmitted = transmitted;
        }

        static Item summary(String text, int decoded, int cq, int directed, int other,
                            int suspect, int transmitted) {
            // The summary id is fixed one above Long.MIN_VALUE, which apply uses as its no-anchor
            // marker, so a summary row at the top can still anchor scrolling.
            return new Item(ITEM_SUMMARY, Long.MIN_VALUE + 1, text, null,
                    decoded, cq, directed, other, suspect, transmitted);
        }

        static Item text(int type, String text) {
            // The id is derived from type and text, so a heading with the same text keeps its
            // identity and scroll anchor across updates.
            return new Item(type, stableId(type + "|" + text), text, null,
                    0, 0, 0, 0, 0, 0);
        }

        static Item spot(DecodedSpot spot) {
            // Any change in mode, timestamp, transmitted flag, frequency, callsign or message
            // gives a different row id. A null spot always maps to the same key.
            String key = spot == null ? "missing"
                    : spot.mode + "|" + spot.timestampMillis + "|"
                    + spot.locallyTransmitted + "|" + spot.audioFrequency
                    + "|" + spot.callsign + "|" + spot.message;
            return new Item(ITEM_SPOT, stableId("spot|" + key), "", spot,
                    0, 0, 0, 0, 0, 0);
        }
    }

    private final class Adapter extends BaseAdapter {
        private final ArrayList<Item> items = new ArrayList<>();
        private List<Item> pendingItems;
        /**
         * While the stabilizer blocks, each new list overwrites any earlier pending one, so only
         * the newest rows are applied later.
         */
        void submit(List<Item> replacement) {
            ArrayList<Item> next = replacement == null
                    ? new ArrayList<>() : new ArrayList<>(replacement);
            if (touchStabilizer.blocksPresentation(SystemClock.uptimeMillis())) {
                pendingItems = next;
                return;
            }
            pendingItems = null;
            apply(next);
        }

        void applyPending() {
            if (pendingItems == null) return;
            List<Item> next = pendingItems;
            pendingItems = null;
            apply(next);
        }

        /**
         * Records the first visible row's id and its pixel top before the swap. It then looks that
         * id up in the new rows and restores it at the same offset. If the anchor row is gone,
         * scroll position is left to the ListView.
         */
        private void apply(List<Item> replacement) {
            long stableId = Long.MIN_VALUE;
            int offset = 0;
            if (!items.isEmpty()) {
                int position = listView.getFirstVisiblePosition();
                if (position >= 0 && position < items.size()) {
                    stableId = items.get(position).id;
                    View first = listView.getChildAt(0);
                    offset = first == null ? 0 : first.getTop();
                }
            }
            items.clear();
            items.addAll(replacement);
            notifyDataSetChanged();
            if (stableId == Long.MIN_VALUE) return;
            int restoredPosition = positionOf(stableId);
            if (restoredPosition < 0) return;
            int restoredOffset = offset;
            // Posted so the selection is set after the list has handled the data change.
            listView.post(() -> listView.setSelectionFromTop(restoredPosition, restoredOffset));
        }

        boolean latestContains(long id) {
            // Pending rows are checked first when present, since they are what will be shown next.
            List<Item> latest = pendingItems == null ? items : pendingItems;
            for (Item item : latest) if (item.id == id) return true;
            return false;
        }

        private int positionOf(long id) {
            for (int i = 0; i < items.size(); i++) if (items.get(i).id == id) return i;
            return -1;
        }

        boolean hasGroupHeading(String heading) {
            String expected = heading == null ? "" : heading.trim();
            for (Item item : items) {
                if (item.type == ITEM_GROUP
                        && item.text.equalsIgnoreCase(expected)) return true;
            }
            return false;
        }

        List<String> spotCallsigns() {
            if (items.isEmpty()) return Collections.emptyList();
            ArrayList<String> callsigns = new ArrayList<>();
            for (Item item : items) {
                if (item.type == ITEM_SPOT && item.spot != null)
                    callsigns.add(item.spot.callsign);
            }
            return callsigns;
        }

        @Override public int getCount() { return items.size(); }
        @Override public Item getItem(int position) { return items.get(position); }
        @Override public long getItemId(int position) { return items.get(position).id; }
        @Override public boolean hasStableIds() { return true; }
        @Override public int getItemViewType(int position) { return items.get(position).type; }
        @Override public int getViewTypeCount() { return ITEM_TYPE_COUNT; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = getItem(position);
            String key = renderer.bindingKey(item);

            // A recycled view is reused only when its tag's type and binding key both match; only
            // its age text is then refreshed.
            if (convertView != null && convertView.getTag() instanceof RenderedRow) {
                RenderedRow tag = (RenderedRow) convertView.getTag();
                if (tag.type == item.type && tag.bindingKey.equals(key)) {
                    renderer.refreshAge(convertView, tag);
                    return convertView;
                }
            }

            // Otherwise a fresh view is rendered and the recycled one is ignored.
            RenderedView rendered = renderer.render(item);
            RenderedRow tag = new RenderedRow(item.type, key, item.spot, rendered.ageView);
            rendered.view.setTag(tag);
            renderer.refreshAge(rendered.view, tag);
            return rendered.view;
        }
    }

    private final ListView listView;
    private final Adapter adapter;
    private final Renderer renderer;
    private final DecodeFilterState filters = new DecodeFilterState();
    private final DecodePaneProjection projection = new DecodePaneProjection();
    private final DecodeTouchStabilizer touchStabilizer =
            new DecodeTouchStabilizer();
    /**
     * A single Runnable instance lets removeCallbacks cancel an earlier posted settle before a new
     * one is posted.
     */
    private final Runnable settleInteraction = this::settleInteraction;
    /**
     * Both keys start empty, and invalidateProjection resets them. Any non-empty source or
     * projection key then counts as a change.
     */
    private String lastSourceKey = "";
    private String lastProjectionKey = "";

    /** ListView subclass that reports the start and end of each touch to the controller. */
    private final class StabilizedListView extends ListView {
        StabilizedListView(Context context) {
            super(context);
        }

        /**
         * DOWN may start a spot interaction, and UP or CANCEL finishes one. The event is always
         * passed on, so scrolling and clicks still work.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            if (event != null) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    beginInteraction(event.getX(), event.getY());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    finishInteraction();
                }
            }
            return super.dispatchTouchEvent(event);
        }
    }

    DecodePaneController(Context context,
                         UiPalette palette,
                         int bottomPaddingPx,
                         Renderer renderer) {
        this.renderer = renderer;
        listView = new StabilizedListView(context);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollbarFadingEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        listView.setPadding(0, 0, 0, bottomPaddingPx);
        listView.setClipToPadding(false);
        listView.setBackgroundColor(palette.surface);
        listView.setCacheColorHint(palette.surface);
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    ListView view() {
        return listView;
    }

    OperatingDisplayPolicy.DecodeFilter selectedFilter(OperatingMode mode) {
        return filters.selected(mode);
    }

    /**
     * Returns true only when the stored selection differs. The mode is passed through, but
     * DecodeFilterState keeps one selection for all modes.
     */
    boolean selectFilter(OperatingMode mode, OperatingDisplayPolicy.DecodeFilter filter) {
        if (filters.selected(mode) == filter) return false;
        filters.select(mode, filter);
        return true;
    }

    void submit(List<Item> items) {
        adapter.submit(items);
    }

    /** Projects the input and submits the rows only when the projection key changes. */
    boolean submitProjection(DecodePaneProjection.Input input) {
        DecodePaneProjection.Result projected = projection.project(input);
        if (projected.key.equals(lastProjectionKey)) return false;
        lastProjectionKey = projected.key;
        adapter.submit(projected.items);
        return true;
    }

    /**
     * Builds the projection input only when the source key changes, then submits
     * the rows only when the projection key changes.
     */
    boolean submitProjection(String sourceKey,
                             Supplier<DecodePaneProjection.Input> inputSupplier) {
        // The source key is checked first, so the supplier is not called for a repeated key.
        // lastSourceKey is updated even when the projection key turns out unchanged.
        String source = sourceKey == null ? "" : sourceKey;
        if (source.equals(lastSourceKey)) return false;
        DecodePaneProjection.Input input = inputSupplier == null
                ? null : inputSupplier.get();
        DecodePaneProjection.Result projected = projection.project(input);
        lastSourceKey = source;
        if (projected.key.equals(lastProjectionKey)) return false;
        lastProjectionKey = projected.key;
        adapter.submit(projected.items);
        return true;
    }

    void invalidateProjection() {
        lastSourceKey = "";
        lastProjectionKey = "";
    }

    int itemCount() {
        return adapter.getCount();
    }

    int visibleViewCount() {
        return listView.getChildCount();
    }

    boolean hasGroupHeading(String heading) {
        return adapter.hasGroupHeading(heading);
    }

    List<String> spotCallsigns() {
        return adapter.spotCallsigns();
    }

    void refreshVisibleAges() {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof RenderedRow) {
                renderer.refreshAge(child, (RenderedRow) tag);
            }
        }
    }

    /**
     * Rebuilds the id with the same key as Item.spot and lets the stabilizer decide, given whether
     * the newest rows, pending or shown, still contain that spot.
     */
    boolean acceptsSpotTap(DecodedSpot spot) {
        long id = Item.spot(spot).id;
        return touchStabilizer.accepts(id, adapter.latestContains(id));
    }

    void beginSpotInteractionForTest(DecodedSpot spot) {
        listView.removeCallbacks(settleInteraction);
        touchStabilizer.begin(Item.spot(spot).id);
    }

    void finishInteractionForTest() {
        finishInteraction();
    }

    /**
     * Only a visible, clickable spot row starts tracking. Touches on headings, off-list points or
     * rows without a child view leave the stabilizer unchanged.
     */
    private void beginInteraction(float x, float y) {
        int position = listView.pointToPosition((int) x, (int) y);
        if (position < 0 || position >= adapter.getCount()) return;
        Item item = adapter.getItem(position);
        int visibleIndex = position - listView.getFirstVisiblePosition();
        View view = visibleIndex < 0 ? null : listView.getChildAt(visibleIndex);
        if (item.type != ITEM_SPOT || view == null || !view.isClickable()) return;
        listView.removeCallbacks(settleInteraction);
        touchStabilizer.begin(item.id);
    }

    /**
     * Each finish cancels any pending settle and schedules a new one 350 ms later.
     */
    private void finishInteraction() {
        touchStabilizer.finish(SystemClock.uptimeMillis());
        listView.removeCallbacks(settleInteraction);
        listView.postDelayed(settleInteraction, 350L);
    }

    /**
     * If the stabilizer still blocks, the settle is re-posted for the remaining time, with a
     * minimum of 1 ms. Otherwise settled state is cleared and the pending rows are applied.
     */
    private void settleInteraction() {
        long now = SystemClock.uptimeMillis();
        if (touchStabilizer.blocksPresentation(now)) {
            listView.postDelayed(settleInteraction,
                    Math.max(1L, touchStabilizer.remainingSettleMillis(now)));
            return;
        }
        touchStabilizer.clearIfSettled(now);
        adapter.applyPending();
    }

    /**
     * True only if at least one visible spot row exists and every one is a vertically centered
     * LinearLayout.
     */
    boolean visibleSpotRowsCentered() {
        boolean sawSpot = false;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            Object tag = child.getTag();
            if (!(tag instanceof RenderedRow) || ((RenderedRow) tag).spot == null) continue;
            sawSpot = true;
            if (!(child instanceof LinearLayout)
                    || (((LinearLayout) child).getGravity() & Gravity.VERTICAL_GRAVITY_MASK)
                    != Gravity.CENTER_VERTICAL) return false;
        }
        return sawSpot;
    }

    /**
     * Matches callsigns after normalization and returns the first matching row's alpha, or -1 when
     * no visible row matches.
     */
    float visibleRowAlpha(String callsign) {
        String normalized = DecodeVisibility.normalize(callsign);
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            Object tag = row.getTag();
            if (!(tag instanceof RenderedRow)) continue;
            DecodedSpot spot = ((RenderedRow) tag).spot;
            if (spot != null
                    && normalized.equals(DecodeVisibility.normalize(spot.callsign))) {
                return row.getAlpha();
            }
        }
        return -1f;
    }

    // 64-bit FNV-1a hash of the string's UTF-16 code units.
    private static long stableId(String value) {
        // Long multiplication wraps modulo 2^64, which the hash relies on. A null value hashes
        // like an empty string and returns this starting constant unchanged.
        long hash = 0xcbf29ce484222325L;
        String text = value == null ? "" : value;
        for (int i = 0; i < text.length(); i++) {
            hash ^= text.charAt(i);
            hash *= 0x100000001b3L;
        }
        return hash;
    }
}
