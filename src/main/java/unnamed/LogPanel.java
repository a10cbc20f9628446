package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The operating screen's short log: the latest logged QSOs, newest first, one line each. refresh()
 * reads the log again through the activity's ActivityBinding; relayout() fits row count and text
 * size to the current configuration after a reflow (fewer, smaller rows on a narrow screen).
 */
public final class LogPanel {
    public final Activity activity;
    public final ThemeColors colors;
    public final ActivityBinding ui;
    public final LinearLayout view;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private int maxRows;
    private float textSizeSp;

    public LogPanel(Activity activity, ThemeColors colors, ActivityBinding ui) {
        this.activity = activity;
        this.colors = colors;
        this.ui = ui;
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.view = new LinearLayout(activity);
        this.view.setOrientation(LinearLayout.VERTICAL);
        relayout();
    }

    /** Picks row count and text size for the screen as configured now, then redraws. */
    public void relayout() {
        Configuration config = activity.getResources().getConfiguration();
        boolean narrow = config.screenWidthDp > 0 && config.screenWidthDp < 600;
        maxRows = narrow ? 3 : 6;
        textSizeSp = narrow ? 12f : 14f;
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, narrow ? 4f : 8f,
                activity.getResources().getDisplayMetrics()));
        view.setPadding(pad, pad, pad, pad);
        view.setBackgroundColor(colors.surface);
        refresh();
    }

    /** Rebuilds the rows from the log as the logbook holds it now. */
    public void refresh() {
        render(ui.snapshotQsos());
    }

    /**
     * Rebuilds the rows from the given QSOs (a snapshot the caller took, e.g. after a log change
     * was applied); the list itself is not changed.
     */
    public void render(List<?> records) {
        ArrayList qsos = new ArrayList(records);
        qsos.sort((a, b) -> Long.compare(((QsoRecord2) b).startTime, ((QsoRecord2) a).startTime));
        view.removeAllViews();
        if (qsos.isEmpty()) {
            view.addView(row("No QSOs logged yet", colors.secondaryText));
            return;
        }
        int count = Math.min(maxRows, qsos.size());
        for (int i = 0; i < count; i++) {
            view.addView(row(line((QsoRecord2) qsos.get(i)), colors.primaryText));
        }
    }

    private String line(QsoRecord2 qso) {
        StringBuilder text = new StringBuilder(timeFormat.format(new Date(qso.startTime)));
        text.append("  ").append(qso.callsign == null ? "?" : qso.callsign);
        if (qso.bandName != null && !qso.bandName.isEmpty()) {
            text.append("  ").append(qso.bandName);
        }
        if (qso.mode != null) {
            text.append("  ").append(qso.mode.label);
        }
        if (qso.rstSent != null && !qso.rstSent.isEmpty()) {
            text.append("  ").append(qso.rstSent);
        }
        return text.toString();
    }

    private TextView row(String text, int color) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextColor(color);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        row.setSingleLine(true);
        return row;
    }
}
