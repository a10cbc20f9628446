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
  // The station details read a heard call's row by these: the activity its latest CQ announced
  // ("CQ POTA", "CQ SOTA", else "") and its queue score breakdown ("" when it is not queued).
  public final String potaStatus;
  public final String sotaStatus;
  public final String priority;

  public SpotRow(int index, String call, Candidate spot, TextView view) {
    this.index = index;
    this.call = call;
    this.spot = spot;
    this.view = view;
    this.potaStatus = "";
    this.sotaStatus = "";
    this.priority = "";
  }

  /** A heard call's row, with no list position (index -1) and no view. */
  public SpotRow(String call, Candidate spot, String potaStatus, String sotaStatus, String priority) {
    this.index = -1;
    this.call = call;
    this.spot = spot;
    this.view = null;
    this.potaStatus = potaStatus;
    this.sotaStatus = sotaStatus;
    this.priority = priority;
  }
}
