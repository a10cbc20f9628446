/*
 * The eight top-level workspaces, each holding the string resource used for its label. Declaration
 * order fixes each constant's ordinal.
 */
package unnamed;

import app.belleto.app.R;

/** Top-level operating workspace. */
public enum PageType {
  OPERATE(R.string.workspace_operate),
  SPOTS(R.string.workspace_spots),
  HF_CONDITIONS(R.string.spots_hf_conditions),
  RADIO(R.string.workspace_radio),
  WATERFALL(R.string.workspace_waterfall),
  ACTIVATION(R.string.workspace_activation),
  LOGBOOK(R.string.workspace_logbook),
  STATION(R.string.workspace_station);

  public final int labelRes;

  PageType(int labelRes) {
    this.labelRes = labelRes;
  }
}
