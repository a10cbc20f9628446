/*
 * Adapts decode pane items to Android views. The Host builds summary, header and spot rows; only
 * the placeholder text row is built here. bindingKey gives each item a string that changes when
 * its displayed content or layout changes. render picks a view by item type and, for landscape
 * spot rows, keeps the trailing age label so that refreshAge can later rewrite just that label
 * from the spot's timestamp.
 */
package app.belleto.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Android view renderer for lazy decode rows; UI callbacks stay behind an explicit host. */
final class DecodeRowRenderer implements DecodePaneController.Renderer {
  interface Host {
    DecodeRowContext context(DecodedSpot spot);

    boolean landscapeLayout();

    int dp(int value);

    View summaryRow(DecodePaneController.Item item);

    View headerRow();

    View groupHeader(String text);

    View spotRow(DecodedSpot spot);

    String ageText(long timestampMillis);
  }

  private final Context context;
  private final UiPalette palette;
  private final Host host;

  DecodeRowRenderer(Context context, UiPalette palette, Host host) {
    this.context = context;
    this.palette = palette;
    this.host = host;
  }

  @Override
  public String bindingKey(DecodePaneController.Item item) {
    // Type 4: decoded spot row.
    if (item.type == 4) {
      // Spot rows take their key from the row context the host supplies for that spot, which adds
      // station, activity and priority state.
      return host.context(item.spot).bindingKey(item.spot);
    }
    // Other item types key on their text and summary counts plus the current layout, read from the
    // context the host gives for a null spot.
    return item.type + "|" + item.text + "|" + item.decoded + "|" + item.cq + "|" + item.directed
        + "|" + item.other + "|" + item.suspect + "|" + item.transmitted + "|"
        + host.context(null).layout;
  }

  @Override
  public DecodePaneController.RenderedView render(DecodePaneController.Item item) {
    final View view;
    TextView ageView = null;
    // Item types: 0 summary, 1 placeholder text, 2 group header, 3 column header, other spot.
    if (item.type == 0) {
      view = host.summaryRow(item);
    } else if (item.type == 1) {
      final TextView text = new TextView(context);
      text.setText(item.text);
      text.setTextColor(palette.mutedText);
      text.setPadding(host.dp(6), host.dp(10), host.dp(6), host.dp(10));
      view = text;
    } else if (item.type == 2) {
      view = host.groupHeader(item.text);
    } else if (item.type == 3) {
      view = host.headerRow();
    } else {
      // Any type not matched above is rendered as a spot row.
      view = host.spotRow(item.spot);
      // Only landscape LinearLayout rows expose an age view: their last child, if it is a
      // TextView. Otherwise ageView stays null and refreshAge does nothing for that row.
      if (host.landscapeLayout() && view instanceof LinearLayout) {
        final LinearLayout row = (LinearLayout) view;
        final View last = row.getChildCount() == 0 ? null : row.getChildAt(row.getChildCount() - 1);
        if (last instanceof TextView) ageView = (TextView) last;
      }
    }
    return new DecodePaneController.RenderedView(view, ageView);
  }

  @Override
  public void refreshAge(View row, DecodePaneController.RenderedRow rendered) {
    // Does nothing unless both a spot and its age view were captured when the row was rendered.
    if (row == null || rendered == null || rendered.spot == null || rendered.ageView == null) return;
    rendered.ageView.setText(host.ageText(rendered.spot.timestampMillis));
  }
}
