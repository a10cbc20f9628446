package unnamed;

import android.widget.TextView;

/**
 * Fields are stored as given, and none is checked for null.
 */
public final class SpotRow {
  public final int index;
  public final String call;
  public final Candidate spot;
  public final TextView view;

  public SpotRow(int index, String call, Candidate spot, TextView view) {
    this.index = index;
    this.call = call;
    this.spot = spot;
    this.view = view;
  }
}
