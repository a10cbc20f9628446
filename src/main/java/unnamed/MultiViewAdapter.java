/*
 * Backs three different lists with one adapter, chosen by the constructor through mode: decoded
 * spot rows for a logbook panel (mode 0), the QSO records of an activation (mode 1), and a table
 * of queue-plan entries (mode 2). The fields owner, items and extra hold different types in each
 * mode, and every override switches on mode before casting them, so a mode's casts only hold for
 * what its own constructor stored. In mode 0, replaceItems swaps the list contents and schedules a
 * scroll restore. getView then builds a string key from everything a row shows, and keeps the
 * recycled row when its tag carries the same key, otherwise it builds and tags a new view tree.
 * Mode 1 hands row building to the logbook view, and mode 2 refills seven text cells of a table
 * row.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.belleto.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MultiViewAdapter extends BaseAdapter {
    /**
     * Selects the branch in every switch: 0 and 1 have their own cases, and any other value (2
     * from the third constructor) falls to default.
     */
    public final int mode;
    /**
     * The panel in mode 0 and the logbook view in mode 1, but the queue snapshot in mode 2.
     */
    public final Object owner;
    /**
     * The spot list in mode 0 (created here, empty), the caller's record list in mode 1 (the same
     * list object, so changes made through it reach the caller), and the activity in mode 2.
     */
    public final Object items;
    /**
     * Left null in mode 0; the change callback in mode 1; the theme colors in mode 2.
     */
    public Object extra;

    /**
     * Starts with no rows; the list fills only through replaceItems.
     */
    public MultiViewAdapter(QrzLogbookPanel panel) {
        super();
        this.mode = 0;
        this.owner = panel;
        this.items = new ArrayList<>();
    }
    /**
     * The records list is stored by reference, and the callback is later passed to each row's
     * actions.
     */
    public MultiViewAdapter(LogbookView logbookView, ArrayList records, Runnable onChanged) {
        super();
        this.mode = 1;
        this.owner = logbookView;
        this.items = records;
        this.extra = onChanged;
    }
    /**
     * Unlike the other modes, the activity goes into items and the snapshot into owner; getCount,
     * getItem and getView read them from those fields.
     */
    public MultiViewAdapter(Activity activity, ThemeColors colors, QueueSnapshot snapshot) {
        super();
        this.mode = 2;
        this.items = activity;
        this.extra = colors;
        this.owner = snapshot;
    }

    // Replaces the spot list and keeps the previously first visible entry at the same offset.
    public void replaceItems(ArrayList newItems) {
        // The panel's callsignCache field is cast to the list view showing these rows. The anchor
        // is read before the list is cleared, so it comes from the old contents.
        TouchListView listView = (TouchListView) ((QrzLogbookPanel) this.owner).callsignCache;
        ArrayList list = (ArrayList) this.items;
        boolean empty = list.isEmpty();
        int index = 0;
        int firstVisiblePosition;
        long anchorHash;
        int top;
        // An anchor is taken only when the old list had rows and the first visible position
        // indexes into it; otherwise nothing is restored.
        if (!empty && (firstVisiblePosition = listView.getFirstVisiblePosition()) >= 0 && firstVisiblePosition < list.size()) {
            // Entries are matched across the swap by hash, the same value getItemId returns.
            anchorHash = ((SpotEntry) list.get(firstVisiblePosition)).hash;
            View childAt = listView.getChildAt(0);
            if (childAt != null) {
                // Pixel offset of the first visible child, negative when that row is partly
                // scrolled off the top.
                top = childAt.getTop();
            } else {
                top = 0;
            }
        } else {
            // Long.MIN_VALUE means "no anchor"; an entry whose hash happened to equal it would
            // also be treated as having no anchor.
            anchorHash = Long.MIN_VALUE;
            top = 0;
        }
        list.clear();
        list.addAll(newItems);
        // Notified before the restore is posted, so the list sees the new data first.
        notifyDataSetChanged();
        if (anchorHash != Long.MIN_VALUE) {
            // Linear search for the first entry with the anchor's hash. If the old first visible
            // row is now at index 4, the restorer gets 4 and the old top offset.
            while (true) {
                if (index >= list.size()) {
                    index = -1;
                    break;
                }
                if (((SpotEntry) list.get(index)).hash == anchorHash) {
                    break;
                }
                index++;
            }
            // When the anchored entry has left the list, no restore is scheduled and the list
            // keeps whatever position it ends up at.
            if (index < 0) {
                return;
            }
            // Posted, not run now, so it runs after the list has handled the data change.
            listView.post(new ScrollRestorer(this, index, top));
            return;
        }
    }

    @Override
    public final int getCount() {
        switch (this.mode) {
            case 0:
                return ((ArrayList) this.items).size();
            case 1:
                // Never below 1: an empty record list still yields one row, the heading built in
                // getView. Three records give 3 and none give 1.
                return Math.max(1, ((ArrayList) this.items).size());
            default:
                return ((QueueSnapshot) this.owner).queue.size();
        }
    }

    @Override
    public final Object getItem(int n) {
        switch (this.mode) {
            case 0:
                return (SpotEntry) ((ArrayList) this.items).get(n);
            case 1:
                {
                    ArrayList list = (ArrayList) this.items;
                    // The single placeholder row of an empty list has no item, so it maps to null.
                    return list.isEmpty() ? null : list.get(n);
                }
            default:
                return (QueueEntry) ((QueueSnapshot) this.owner).queue.get(n);
        }
    }

    @Override
    public final long getItemId(int n) {
        switch (this.mode) {
            case 0:
                // Spot hashes serve as row ids, which goes with hasStableIds returning true in
                // this mode.
                return ((SpotEntry) ((ArrayList) this.items).get(n)).hash;
            case 1:
                return n;
            default:
                return n;
        }
    }

    @Override
    public int getItemViewType(int n) {
        switch (this.mode) {
            case 0:
                // The entry kind doubles as the view type, so it has to stay within the four types
                // getViewTypeCount reports (0 to 3).
                return ((SpotEntry) ((ArrayList) this.items).get(n)).kind;
            default:
                return super.getItemViewType(n);
        }
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // Stays the recycled view when a mode-0 row is reused unchanged.
        View result = view;
        switch (this.mode) {
            case 0:
                {
                    SpotEntry entry = (SpotEntry) ((ArrayList) this.items).get(position);
                    RadioOperatingController controller = (RadioOperatingController) ((QrzLogbookPanel) this.owner).controller;
                    // Signature of everything the row shows; an unchanged row view is reused as is.
                    String rowKey;
                    // Only kind 3 (decode rows) builds the detailed key; other kinds key on their
                    // own plain fields.
                    if (entry.kind == 3) {
                        Candidate spot = entry.spot;
                        String ignoreLabel;
                        String spotCall;
                        if (spot != null && (spotCall = spot.callsign) != null) {
                            // The ignore label is the call state's text, or empty when there is no
                            // spot or call.
                            ignoreLabel = ((QsoQueueManager) controller.third).getCallState(spotCall).text;
                        } else {
                            ignoreLabel = "";
                        }
                        Candidate keySpot = entry.spot;
                        RowKeyParts keyParts;
                        String keyCall;
                        if (keySpot != null && (keyCall = keySpot.callsign) != null) {
                            // The summary is looked up by the spot's QSO, the current band and the
                            // call, the same lookup the decode row uses when it is built.
                            SpotSummary summary = ((QsoQueueManager) controller.third).getSpotSummary(keySpot.qso,
                                    ((MainActivityBridge) ((ScreenState) controller.fourth).host.bridge).getCurrentBand(), keyCall);
                            String cqText = "";
                            // Only CQ spots add a CQ text: the selection count, a bar, then the
                            // call status name and label joined by a colon.
                            if (keySpot.kind == CallType.CQ) {
                                QsoQueueManager coordinator = (QsoQueueManager) controller.third;
                                String call = keySpot.callsign;
                                int status = coordinator.classifyCall(Clock.source.getAsLong(), call);
                                StringBuilder builder = new StringBuilder();
                                SelectionSnapshot selection = ((MainActivityBridge) ((ScreenState) controller.fourth).host.bridge).activity.stationSelection;
                                int count;
                                // The count is read while holding the selection object's lock.
                                synchronized (selection) {
                                    count = selection.count;
                                }
                                cqText = builder.append((long) count).append("|").append(CodeUtils.callsignStatusName(status)).append(":")
                                        .append(CodeUtils.callsignStatusLabel(status)).toString();
                            }
                            String stateKey = ((ScreenState) controller.fourth).getStateKey();
                            QsoQueueManager coordinator = (QsoQueueManager) controller.third;
                            String call = keySpot.callsign;
                            String stationText;
                            // The entry is looked up and its fields read while holding the
                            // coordinator's lock.
                            synchronized (coordinator) {
                                // The station's queue entry: its POTA line (location) and SOTA line
                                // (summary), as the QSO list reads them.
                                RadioQso record = coordinator.findEntryByCall(call);
                                // Empty when the call has no entry. With an entry it reads
                                // "location|summary", and either side is empty when its window is
                                // null.
                                stationText = "";
                                if (record != null) {
                                    SpotInfo2 location = record.primaryWindow;
                                    String locationLabel = location == null ? "" : location.getLocationLabel();
                                    StringBuilder builder = new StringBuilder(locationLabel).append("|");
                                    SpotRecord2 stationSummary = record.secondaryWindow;
                                    if (stationSummary != null) {
                                        stationText = stationSummary.summaryText();
                                    }
                                    stationText = builder.append(stationText).toString();
                                }
                            }
                            keyParts = new RowKeyParts(stateKey, summary, stationText, cqText);
                        } else {
                            String stateKey = ((ScreenState) controller.fourth).getStateKey();
                            // Without a spot or call the key carries only the state key: no
                            // summary, and empty station and CQ texts.
                            keyParts = new RowKeyParts(stateKey, null, "", "");
                        }
                        // Computed now for the key only; the decode row computes it again when
                        // built, with its own clock reading.
                        QsoLikelihood likelihood = controller.buildRecord(entry.spot, keyParts.summary, Clock.source.getAsLong());
                        Candidate keyCandidate = entry.spot;
                        SpotSummary keySummary = keyParts.summary;
                        String baseKey = keyParts.key;
                        String candidateKey;
                        if (keyCandidate == null) {
                            // A row with no spot gets the "missing|" prefix in front of the state
                            // key.
                            candidateKey = "missing|".concat(baseKey);
                        } else {
                            // Joins every spot field the row can show, separated by bars. A value
                            // added to the row display must also be added to this key, or a row
                            // whose key still matches will be reused with stale content.
                            StringBuilder builder = new StringBuilder(256);
                            builder.append(baseKey);
                            builder.append('|');
                            builder.append(keyCandidate.qso);
                            builder.append('|');
                            builder.append(keyCandidate.timestamp);
                            builder.append('|');
                            builder.append(keyCandidate.primaryScore);
                            builder.append('|');
                            builder.append(keyCandidate.secondaryScore);
                            builder.append('|');
                            builder.append(keyCandidate.retries);
                            builder.append('|');
                            builder.append(keyCandidate.kind);
                            builder.append('|');
                            builder.append(keyCandidate.mode);
                            builder.append('|');
                            builder.append(keyCandidate.period);
                            builder.append('|');
                            builder.append(keyCandidate.active);
                            builder.append('|');
                            builder.append(keyCandidate.callsign);
                            builder.append('|');
                            builder.append(keyCandidate.target);
                            builder.append('|');
                            builder.append(keyCandidate.text);
                            if (keySummary != null) {
                                // Summary fields are added after a "|R:" marker, separated by
                                // colons, only when a summary exists.
                                builder.append("|R:");
                                builder.append(keySummary.callsign);
                                builder.append(':');
                                builder.append(keySummary.snr);
                                builder.append(':');
                                // The summary keeps its recent report count in duration.
                                builder.append(keySummary.duration);
                                builder.append(':');
                                builder.append(keySummary.lastHeard);
                                builder.append(':');
                                builder.append(keySummary.grid);
                                builder.append(':');
                                builder.append(keySummary.distance);
                                builder.append(':');
                                builder.append(keySummary.gridSquare);
                            }
                            candidateKey = builder.append('|').append(keyParts.stationText).append('|').append(keyParts.cqText)
                                    .toString();
                        }
                        MainActivityBridge bridge = (MainActivityBridge) ((ScreenState) controller.fourth).host.bridge;
                        // Adds the window text, the ignore label, the likelihood percentages,
                        // whether a recent report candidate exists, and the watch rules joined
                        // with commas. String.join throws on a null list, so kind-3 entries need a
                        // non-null items list.
                        rowKey = new StringBuilder(candidateKey).append("|window:").append(entry.text).append("|ignore:").append(ignoreLabel)
                                .append("|qso:").append(likelihood.percentText()).append(":").append(likelihood.rfPathPercent).append(":")
                                .append(likelihood.liveLinkPercent).append(":").append(likelihood.operatorPercent).append("|psk-direct:")
                                .append(OperatorUtils.findRecentCandidate(keyParts.summary, entry.spot,
                                        bridge.stationCallsign(), bridge.getCurrentBand(),
                                        Clock.source.getAsLong()) != null)
                                .append("|watch:").append(String.join(",", entry.items)).toString();
                    } else {
                        // Non-decode rows key on their kind, text, counters and the screen state
                        // key, so any change in these or in screen state rebuilds them.
                        rowKey = entry.kind + "|" + entry.text + "|" + entry.bandwidth + "|" + entry.minScore + "|" + entry.maxScore + "|"
                                + entry.priority + "|" + entry.depth + "|" + entry.retries + "|"
                                + ((ScreenState) controller.fourth).getStateKey();
                    }
                    if (view != null && view.getTag() instanceof SpotRow) {
                        SpotRow tag = (SpotRow) view.getTag();
                        // The tag's call field holds the row key set when the row was tagged
                        // below. A match in kind and key keeps the view, and only its age text is
                        // refreshed.
                        if (tag.index == entry.kind && tag.call.equals(rowKey)) {
                            refreshAge(tag);
                            return result;
                        }
                    }
                    RadioOperatingController rowController = (RadioOperatingController) ((QrzLogbookPanel) this.owner).controller;
                    int kind = entry.kind;
                    TextView ageView;
                    TextView textView;
                    // Kind 0 is a one-line summary. For example, with retries 2 and depth 0 it
                    // reads "text  bandwidth  ·  CQ n  ·  Replies m  ·  TX 2", and the TX and
                    // Review parts only appear when their counts are above zero.
                    if (kind == 0) {
                        String text = entry.text;
                        int depth = entry.depth;
                        String summaryText = new StringBuilder(text).append("  ").append(entry.bandwidth).append("  \u00b7  CQ ")
                                .append(entry.minScore).append("  \u00b7  Replies ").append(entry.maxScore).toString();
                        int retries = entry.retries;
                        if (retries > 0) {
                            summaryText = new StringBuilder(summaryText).append("  \u00b7  TX ").append(retries).toString();
                        }
                        textView = rowController.createLabel(depth > 0
                                ? new StringBuilder(summaryText).append("  \u00b7  Review ").append(depth).toString() : summaryText);
                        // 14sp on large screens, 13sp otherwise.
                        textView.setTextSize(((ScreenState) rowController.fourth).isLargeScreen() ? 14.0F : 13.0F);
                        textView.setTextColor(((ThemeColors) rowController.second).secondaryText);
                        textView.setPadding(rowController.dp(6), rowController.dp(2), rowController.dp(6), rowController.dp(2));
                        result = textView;
                        ageView = null;
                    } else if (kind != 1) {
                        LinearLayout layout;
                        if (kind == 2) {
                            ScreenState state = (ScreenState) rowController.fourth;
                            int width = state.getLayoutWidth();
                            boolean landscape = ((MainActivityBridge) state.host.bridge).isLandscape();
                            layout = rowController.createRow("", true);
                            int dbWidth;
                            // The dB column is 32dp below a layout width of 400 and 38dp
                            // otherwise, the same rule the decode rows use, so header and data
                            // columns line up.
                            if (width < 400) {
                                dbWidth = 32;
                            } else {
                                dbWidth = 38;
                            }
                            result = layout;
                            rowController.addCell(layout, "dB", dbWidth, 0.0F, true);
                            rowController.addCell(layout, "DT", 60, 0.0F, true);
                            // The Hz, Location and Age header cells use the same width and
                            // orientation conditions as the matching data cells in decode rows.
                            if (landscape && width >= 520) {
                                rowController.addCell(layout, "Hz", 52, 0.0F, true);
                            }
                            rowController.addCell(layout, "Message", 0, 1.0F, true);
                            if (width >= 520) {
                                rowController.addCell(layout, "Location", rowController.columnWidth(width, landscape), 0.0F, true);
                            }
                            // The QSO column is 72dp on large screens and 58dp otherwise, matching
                            // the value cell in decode rows.
                            TextView qsoHeader = rowController.addCell(layout, "QSO", state.isLargeScreen() ? 72 : 58, 0.0F, true);
                            qsoHeader.setId(R.id.decode_qso_opportunity_header);
                            qsoHeader.setText(R.string.operator_qso_help_header);
                            qsoHeader.setSingleLine(false);
                            qsoHeader.setMaxLines(2);
                            qsoHeader.setContentDescription(((Activity) rowController.first).getString(R.string.operator_decode_help_title));
                            // Wraps to two lines and is at least 48dp tall so it is big enough to
                            // tap; clicks go to the controller through the dispatcher.
                            qsoHeader.setMinHeight(rowController.dp(48));
                            qsoHeader.setOnClickListener(new ClickDispatcher2(6, rowController));
                            if (landscape && width >= 600) {
                                rowController.addCell(layout, "Age", 56, 0.0F, true);
                            }
                            // The header carries no age cell to refresh.
                            ageView = null;
                        } else {
                            // Spot fields are read here without a null check, so a decode row
                            // needs a spot, unlike the key code above, which allows null.
                            Candidate spot = entry.spot;
                            String text = entry.text;
                            List watchRules = entry.items;
                            MainActivityBridge bridge = (MainActivityBridge) ((ScreenState) rowController.fourth).host.bridge;
                            QsoQueueManager coordinator = (QsoQueueManager) rowController.third;
                            ThemeColors colors = (ThemeColors) rowController.second;
                            ApDecodeMode decodeMode = new OperatingSettings(bridge.activity.preferences).getApDecodeMode();
                            // A row can be tapped to call only when the spot is not active, has a
                            // call, and is either not actionable or the decode mode is manual
                            // confirm or automatic.
                            boolean callable = !spot.active && spot.callsign != null
                                    && (!spot.isActionable() || decodeMode == ApDecodeMode.MANUAL_CONFIRM || decodeMode == ApDecodeMode.AUTOMATIC);
                            int width = ((ScreenState) rowController.fourth).getLayoutWidth();
                            boolean landscape = bridge.isLandscape();
                            long now = Clock.source.getAsLong();
                            String spotCall = spot.callsign;
                            PolicyResult callState;
                            if (spotCall == null) {
                                callState = PolicyResult.NONE;
                            } else {
                                callState = coordinator.getCallState(spotCall);
                            }
                            boolean hasStation;
                            String stationCall;
                            // A station exists only for inactive spots whose call is not blank
                            // after trimming; a call of "  " gives false.
                            if (!spot.active && (stationCall = spot.callsign) != null && !stationCall.trim().isEmpty()) {
                                hasStation = true;
                            } else {
                                hasStation = false;
                            }
                            layout = rowController.createRow(text, false);
                            // AbsListView layout params are used because the row is placed
                            // directly in the list.
                            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            layout.setMinimumHeight(rowController.dp(48));
                            // ViewGroup.FOCUS_BLOCK_DESCENDANTS, so the row takes focus
                            // instead of its children.
                            layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            layout.setSoundEffectsEnabled(false);
                            // The row accepts clicks and focus when it can call or has a station,
                            // even if no click listener is set in the station-only case.
                            layout.setClickable(callable || hasStation);
                            layout.setFocusable(callable || hasStation);
                            if (callable) {
                                ScreenState actionState = (ScreenState) rowController.fourth;
                                // The click key carries the spot's call; the listener is given the
                                // clock host, the dispatch task for this spot, that key and the
                                // value 11.
                                String clickKey = "decode-call:" + spot.callsign;
                                DispatchTask action = new DispatchTask(21, (MainActivityBridge) actionState.host.bridge, spot);
                                ClockHost clickHost = (ClockHost) ((MainActivityBridge) actionState.host.bridge).activity.controllers.clockHost;
                                layout.setOnClickListener(new ActionClickListener(clickHost, action, clickKey, 11));
                                // The ignore text is included only when the call state says
                                // ignored.
                                layout.setContentDescription(BelletoUtils.buildApDecodeMessage(spot.callsign, spot.text, spot.isActionable(),
                                        new OperatingSettings(bridge.activity.preferences).getApDecodeMode(),
                                        callState.ignored ? callState.text : ""));
                            } else if (hasStation && spot.isActionable()) {
                                // A station that cannot be called but is actionable still gets an
                                // actionable description, with no ignore text.
                                layout.setContentDescription(BelletoUtils.buildApDecodeMessage(spot.callsign, spot.text, true,
                                        new OperatingSettings(bridge.activity.preferences).getApDecodeMode(), ""));
                            }
                            if (hasStation) {
                                layout.setLongClickable(true);
                                layout.setOnLongClickListener(new StationLongPressListener(rowController, spot));
                                // Appends the long-press hint, starting from the spot text when no
                                // description was set yet.
                                layout.setContentDescription((layout.getContentDescription() == null ? spot.text
                                        : layout.getContentDescription().toString())
                                        + ". Long press for station details.");
                            }
                            if (layout instanceof ModeBadgeView) {
                                // A badge label of "E" means even; any other label, null included,
                                // reads as odd. The window label is put in front of the existing
                                // description.
                                String windowLabel = "E".equals(((ModeBadgeView) layout).label) ? "Even receive window" : "Odd receive window";
                                CharSequence contentDescription = layout.getContentDescription();
                                layout.setContentDescription(windowLabel.concat(contentDescription == null ? ""
                                        : ". " + contentDescription));
                            }
                            CallType callType = spot.kind;
                            CallType cq = CallType.CQ;
                            // Only CQ spots are classified. For CQ, "worked" comes from that
                            // status; for other kinds it comes from the priority check on the
                            // call.
                            int callStatus = callType == cq ? coordinator.classifyCall(now, spot.callsign) : 0;
                            boolean worked = spot.kind == cq ? CodeUtils.isWorkedStatus(callStatus) : coordinator.isPriority(spot.callsign);
                            String myCall = bridge.stationCallsign();
                            CallType styleType = spot.kind;
                            int rowStyle;
                            // Style precedence: actionable 3, then directed at the station's own
                            // call 4, active 2, worked 5, CQ 1, and otherwise 6. A CQ spot that is
                            // not actionable, not active and not worked gets 1.
                            if (spot.isActionable()) {
                                rowStyle = 3;
                            } else {
                                String normalizedCall = BelletoUtils.normalizeCall(myCall);
                                rowStyle = styleType == CallType.DIRECTED && !normalizedCall.isEmpty() && BelletoUtils.callsignMatches(normalizedCall, spot.target) ? 4
                                        : spot.active ? 2 : worked ? 5 : styleType == cq ? 1 : 6;
                            }
                            // Style indexes 0 to 4 pick the accent, muted, action, directed and
                            // worked backgrounds; any other index gets the plain row background.
                            int styleIndex = CodeUtils.styleIndex(rowStyle);
                            if (styleIndex != 0) {
                                if (styleIndex != 1) {
                                    if (styleIndex != 2) {
                                        if (styleIndex != 3) {
                                            if (styleIndex != 4) {
                                                layout.setBackgroundColor(colors.rowBackground);
                                            } else {
                                                layout.setBackgroundColor(colors.workedBackground);
                                            }
                                        } else {
                                            layout.setBackgroundColor(colors.directedBackground);
                                        }
                                    } else {
                                        layout.setBackgroundColor(colors.actionBackground);
                                    }
                                } else {
                                    layout.setBackgroundColor(colors.mutedBackground);
                                }
                            } else {
                                layout.setBackgroundColor(colors.accentBackground);
                            }
                            if (callState.ignored) {
                                // Ignored calls are dimmed to 55% opacity rather than hidden.
                                layout.setAlpha(0.55F);
                            }
                            // The dB cell shows "-" for active spots, and otherwise the primary
                            // score as a signed offset.
                            rowController.addCell(layout, spot.active ? "-" : AdifLotwUtils.formatSignedOffset(spot.primaryScore),
                                    width < 400 ? 32 : 38, 0.0F, false);
                            String dtText;
                            if (spot.active) {
                                dtText = "-";
                            } else {
                                // Two decimals with a sign, in the US locale so the decimal point
                                // never becomes a comma: 0.1 gives "+0.10" and -1.234 gives
                                // "-1.23".
                                dtText = String.format(Locale.US, "%+.2f", spot.secondaryScore);
                            }
                            TextView dtView = rowController.addCell(layout, dtText, 60, 0.0F, false);
                            // The absolute DT is compared with the configured threshold. With a
                            // threshold of 1.0, a DT of -1.2 is shown bold orange.
                            if (!spot.active && Math.abs(spot.secondaryScore) >= new OperatingSettings(bridge.activity.preferences).getDtWarnThreshold()) {
                                dtView.setTextColor(colors.orange);
                                dtView.setTypeface(Typeface.DEFAULT_BOLD);
                            }
                            if (landscape && width >= 520) {
                                // The Hz column shows the spot's retries value.
                                rowController.addCell(layout, String.valueOf(spot.retries), 52, 0.0F, false);
                            }
                            String summaryCall = spot.callsign;
                            SpotSummary summary;
                            if (summaryCall == null) {
                                summary = null;
                            } else {
                                summary = coordinator.getSpotSummary(spot.qso, bridge.getCurrentBand(), summaryCall);
                            }
                            String message = spot.text;
                            String messageText;
                            if (message == null) {
                                messageText = "";
                            } else {
                                // Trimmed first, so the highlight index below is measured in the
                                // text actually shown.
                                messageText = message.trim();
                            }
                            PskReport pskReport;
                            // Active spots skip the report lookup and the call highlight.
                            if (spot.active) {
                                pskReport = null;
                            } else {
                                pskReport = OperatorUtils.findRecentCandidate(summary, spot, bridge.stationCallsign(),
                                        bridge.getCurrentBand(), now);
                            }
                            String highlightCall;
                            if (spot.active) {
                                highlightCall = null;
                            } else {
                                highlightCall = spot.callsign;
                            }
                            Activity activity = (Activity) rowController.first;
                            LinearLayout messageRow = new LinearLayout(activity);
                            messageRow.setOrientation(LinearLayout.HORIZONTAL);
                            messageRow.setGravity(Gravity.CENTER_VERTICAL);
                            SpannableString spannable = new SpannableString(messageText);
                            int callStart;
                            if (highlightCall == null) {
                                callStart = -1;
                            } else {
                                // indexOf takes the first occurrence, even one inside a longer
                                // token.
                                callStart = messageText.indexOf(highlightCall);
                            }
                            // Bolds the first occurrence of the call in the trimmed message. A
                            // call starting at index 3 with 5 characters gets the span 3 to 8.
                            if (callStart >= 0) {
                                spannable.setSpan(new StyleSpan(Typeface.BOLD), callStart, highlightCall.length() + callStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            // The label is built with plain text and then given the spanned copy,
                            // so the bold call survives.
                            TextView messageView = rowController.createLabel(messageText);
                            messageView.setText(spannable);
                            messageView.setTextSize(((ScreenState) rowController.fourth).isLargeScreen() ? 16.0F : 15.0F);
                            messageView.setTypeface(Typeface.MONOSPACE);
                            messageView.setTextColor(colors.primaryText);
                            messageView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            messageView.setSingleLine(false);
                            messageView.setMaxLines(2);
                            messageView.setEllipsize(TextUtils.TruncateAt.END);
                            messageView.setPadding(rowController.dp(RadioOperatingController.scaleDown(3)), 0,
                                    rowController.dp(RadioOperatingController.scaleDown(3)), 0);
                            // A weight of 1 with zero width lets the message take the space the
                            // fixed cells leave.
                            messageRow.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                            // The watch icon appears only when rules matched, and its description
                            // lists them.
                            if (watchRules != null && !watchRules.isEmpty()) {
                                rowController.addIcon(messageRow, R.drawable.ic_watch_eye, "Matched watch rule: " + String.join(", ", watchRules),
                                        rowController.dp(15), colors.warning);
                            }
                            int iconSize = rowController.dp(15);
                            if (highlightCall != null) {
                                long spotTime = Clock.source.getAsLong();
                                // Both counts are read at one clock value. Each positive count
                                // adds its icon, and either count reaching 2 adds the online icon
                                // too: POTA 2 and SOTA 0 give the tree and the online icon.
                                int potaCount = coordinator.potaStatus(spotTime, highlightCall);
                                int sotaCount = coordinator.sotaStatus(spotTime, highlightCall);
                                if (potaCount > 0) {
                                    rowController.addIcon(messageRow, R.drawable.ic_pota_tree, "POTA", iconSize, colors.green);
                                }
                                if (sotaCount > 0) {
                                    rowController.addIcon(messageRow, R.drawable.ic_sota_mountain, "SOTA", iconSize, colors.warning);
                                }
                                if (potaCount >= 2 || sotaCount >= 2) {
                                    rowController.addIcon(messageRow, R.drawable.ic_online, "verified online spot", iconSize, colors.green);
                                }
                            }
                            if (pskReport != null) {
                                // A 24dp icon in a 36dp-wide slot, moved down 3dp.
                                View pskIcon = rowController.addIcon(messageRow, R.drawable.ic_psk_direct,
                                        "Heard you via PSK Reporter. Hold the message for station details.", rowController.dp(24),
                                        colors.link);
                                pskIcon.getLayoutParams().width = rowController.dp(36);
                                pskIcon.setTranslationY(rowController.dp(3));
                            }
                            if (callState.ignored) {
                                // The ignored icon uses the call state's text as its description.
                                rowController.addIcon(messageRow, R.drawable.ic_station_ignored, callState.text, rowController.dp(15), colors.secondaryText);
                            }
                            layout.addView(messageRow, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                            if (pskReport != null) {
                                layout.setContentDescription(layout.getContentDescription()
                                        + ". Heard you via PSK Reporter.");
                            }
                            // The matched rules are appended to the description, after a ". " when
                            // a description already exists.
                            if (!watchRules.isEmpty()) {
                                CharSequence contentDescription = layout.getContentDescription();
                                String prefix = contentDescription == null ? "" : contentDescription + ". ";
                                layout.setContentDescription(new StringBuilder(prefix).append("Matched watch rule: ")
                                        .append(String.join(", ", watchRules)).toString());
                            }
                            // The spot's reference is preferred; the summary grid is used only
                            // when the reference is blank and a summary exists.
                            String grid = spot.reference;
                            if ((grid == null || grid.trim().isEmpty()) && summary != null) {
                                grid = summary.grid;
                            }
                            TagGroup location;
                            if (grid == null) {
                                location = TagGroup.EMPTY;
                            } else {
                                location = coordinator.lookupCallsign(spot.callsign, grid);
                            }
                            if (width >= 520) {
                                String locationText;
                                // Shows "-" when there is no grid, when the trimmed grid is
                                // shorter than 4 characters (a 2-character "FN" gives "-"), or
                                // when the lookup describes nothing.
                                if (grid == null || grid.trim().length() < 4 || (locationText = (location == null ? TagGroup.EMPTY : location).describe()).isEmpty()) {
                                    locationText = "-";
                                }
                                int locationWidth = rowController.columnWidth(width, landscape);
                                // result becomes the decode row in both width branches, so the
                                // code below can read and change its description.
                                result = layout;
                                rowController.addCell(layout, locationText, locationWidth, 0.0F, false);
                            } else {
                                result = layout;
                            }
                            QsoLikelihood likelihood = rowController.buildRecord(spot, summary, now);
                            TextView qsoView = rowController.addCell(layout, likelihood.percentText(),
                                    ((ScreenState) rowController.fourth).isLargeScreen() ? 72 : 58, 0.0F, false);
                            qsoView.setId(R.id.decode_qso_opportunity_value);
                            // Only an available likelihood gets colour and descriptions: 65% or
                            // more is green, 45 to 64 orange, and below 45 danger. For example,
                            // 50% is orange.
                            if (likelihood.available) {
                                qsoView.setTypeface(Typeface.DEFAULT_BOLD);
                                int percent = likelihood.likelihoodPercent;
                                qsoView.setTextColor(percent >= 65 ? colors.green : percent >= 45 ? colors.orange : colors.danger);
                                CharSequence contentDescription = result.getContentDescription();
                                result.setContentDescription((contentDescription == null ? "" : contentDescription + ". ")
                                        .concat(likelihood.describe()));
                                qsoView.setContentDescription(likelihood.describe());
                                // The tooltip shows the detailed text, while the spoken
                                // descriptions use the shorter form.
                                qsoView.setTooltipText(likelihood.describeDetailed());
                                qsoView.setContentDescription(likelihood.describe()
                                        .concat(" Hold for evidence. Hold the message for station actions, including Send 73."));
                            }
                            if (landscape && width >= 600) {
                                // The id lets the age cell be found again below and refreshed when
                                // the row is reused.
                                rowController.addCell(layout, RadioOperatingController.formatAge(spot.timestamp), 56, 0.0F, false)
                                        .setId(R.id.decode_age);
                            }
                            if (spot.active) {
                                // Active rows have their text recoloured to show on the highlight
                                // colour.
                                RadioOperatingController.applyTextColor(result, colors.onHighlight);
                            }
                            View ageCandidate;
                            // The age cell exists only in landscape at widths of 600 or more, so
                            // in every other case the lookup finds nothing and ageView stays null.
                            if (((MainActivityBridge) ((ScreenState) rowController.fourth).host.bridge).isLandscape()
                                    && (ageCandidate = result.findViewById(R.id.decode_age)) instanceof TextView) {
                                ageView = (TextView) ageCandidate;
                            } else {
                                ageView = null;
                            }
                        }
                    } else {
                        Activity activity = (Activity) rowController.first;
                        textView = new TextView(activity);
                        textView.setText(entry.text);
                        textView.setTextColor(((ThemeColors) rowController.second).secondaryText);
                        int verticalPadding;
                        // The plain text row has 2dp vertical padding in landscape and 10dp in
                        // portrait.
                        if (((MainActivityBridge) ((ScreenState) rowController.fourth).host.bridge).isLandscape()) {
                            verticalPadding = 2;
                        } else {
                            verticalPadding = 10;
                        }
                        textView.setPadding(rowController.dp(6), rowController.dp(verticalPadding), rowController.dp(6),
                                rowController.dp(verticalPadding));
                        result = textView;
                        ageView = null;
                    }
                    int rowKind = entry.kind;
                    Candidate rowSpot = entry.spot;
                    // The tag keeps the kind, the key, the spot and the age view, so the next
                    // getView call can compare keys and refresh the age without rebuilding.
                    SpotRow row = new SpotRow(rowKind, rowKey, rowSpot, ageView);
                    result.setTag(row);
                    // A new row's age is also filled right away, from the spot's time.
                    refreshAge(row);
                    return result;
                }
            case 1:
                {
                    LogbookView logbookView = (LogbookView) this.owner;
                    ArrayList records = (ArrayList) this.items;
                    View rowView;
                    // An empty list shows only the heading, which is the one row getCount reports
                    // for that case.
                    if (records.isEmpty()) {
                        rowView = logbookView.createHeading("This activation has no QSOs.");
                    } else {
                        QsoRecord2 record = (QsoRecord2) records.get(position);
                        Runnable onChanged = (Runnable) this.extra;
                        // The recycled view is passed on for the logbook view to reuse. Both row
                        // actions capture this adapter, the list, the record and the change
                        // callback.
                        rowView = logbookView.bindQsoRow(record, new AdapterAction(this, records, record, onChanged, 8),
                                new ReplyHandler(this, records, record, onChanged), view);
                    }
                    return rowView;
                }
            default:
                {
                    ThemeColors colors = (ThemeColors) this.extra;
                    Activity activity = (Activity) this.items;
                    TableRow row;
                    // A recycled TableRow is refilled in place; anything else gets a new
                    // header-style row. The cell loop below needs at least seven TextView
                    // children.
                    if (view instanceof TableRow) {
                        row = (TableRow) view;
                    } else {
                        row = ActivationUtils.createHeaderRow(activity, colors);
                    }
                    QueueEntry queueEntry = (QueueEntry) ((QueueSnapshot) this.owner).queue.get(position);
                    String call = queueEntry.callsign;
                    String rank = queueEntry.rank;
                    int status = queueEntry.status;
                    boolean current = queueEntry.current;
                    boolean foxFits = queueEntry.foxFits;
                    // Tags the row with the entry's call, after a "queue-plan-call:" prefix.
                    row.setTag("queue-plan-call:" + call);
                    // Background precedence: the current entry first, then a fitting Fox frame,
                    // then the plain row colour.
                    row.setBackgroundColor(current ? colors.selectedBackground : foxFits ? colors.accentBackground : colors.rowBackground);
                    // Only status 1 shows a queue number, counted from 1 (position 0 shows "1");
                    // other statuses show an em dash.
                    String order = status == 1 ? Integer.toString(position + 1) : "\u2014";
                    // Statuses 2 and 3 use the standby and closeout strings; any other status
                    // shows the entry's own status text.
                    String statusText = status == 2 ? activity.getString(R.string.qso_queue_standby)
                            : status == 3 ? activity.getString(R.string.qso_queue_closeout) : queueEntry.statusText;
                    String reason;
                    if (foxFits) {
                        reason = "Fox frame fits";
                    } else {
                        reason = queueEntry.reason;
                    }
                    // A non-empty rank is added on a new line after the reason.
                    String reasonText = !rank.isEmpty() ? CodeUtils.concat(reason, "\nRank: ", rank) : reason;
                    String callText = queueEntry.callsign + "\n" + queueEntry.detail;
                    String foxText = foxFits ? "Yes" : "No";
                    String[] cells = new String[7];
                    cells[0] = order;
                    cells[1] = callText;
                    cells[2] = statusText;
                    cells[3] = foxText;
                    cells[4] = reasonText;
                    cells[5] = Integer.toString(queueEntry.attempts);
                    long waitSeconds = queueEntry.waitSeconds;
                    // Waiting time as minutes and seconds: 125 seconds gives "2m 5s".
                    cells[6] = new StringBuilder().append(waitSeconds / 60L).append("m ").append(waitSeconds % 60L).append("s").toString();
                    for (int column = 0; column < 7; column++) {
                        TextView cell = (TextView) row.getChildAt(column);
                        cell.setText(cells[column]);
                        // The current entry is bold in every column; otherwise only the Fox column
                        // (index 3) is bold, and only when the frame fits.
                        cell.setTypeface(null, !current && (column != 3 || !foxFits) ? Typeface.NORMAL : Typeface.BOLD);
                    }
                    return row;
                }
        }
    }

    /** A kept row only has its age text brought up to date, from its spot's time. */
    private static void refreshAge(SpotRow row) {
        if (row.spot != null && row.view != null) {
            row.view.setText(RadioOperatingController.formatAge(row.spot.timestamp));
        }
    }

    @Override
    public int getViewTypeCount() {
        switch (this.mode) {
            case 0:
                // Matches the spot kinds 0 to 3 that getItemViewType returns.
                return 4;
            default:
                return super.getViewTypeCount();
        }
    }

    @Override
    public boolean hasStableIds() {
        switch (this.mode) {
            case 0:
                // Ids are the spot hashes from getItemId.
                return true;
            default:
                return super.hasStableIds();
        }
    }

    /**
     * What a spot row's reuse key is built from: the screen state key, the station's summary (null
     * when the row has no spot) and the station and CQ key texts.
     */
    public static final class RowKeyParts {
        public final String key;
        public final SpotSummary summary;
        public final String stationText;
        public final String cqText;

        public RowKeyParts(String key, SpotSummary summary, String stationText, String cqText) {
            this.key = key;
            this.summary = summary;
            this.stationText = stationText;
            this.cqText = cqText;
        }
    }
}
