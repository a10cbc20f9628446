/*
 * Lists the workspace panels in declaration order, each holding in titleRes the string resource id
 * used as its title.
 */
package unnamed;

import app.belleto.app.R;

public enum WorkspacePanel {

    IDENTITY(R.string.workspace_identity),

    GRID(R.string.grid_square_title),

    TIME(R.string.clock_authority_title),

    CALLBOOK(R.string.qrz_callbook_lookup_heading),

    SUPPORT(R.string.workspace_support),

    EXCHANGE(R.string.workspace_exchange),

    SELECTION(R.string.workspace_selection),

    RECEIVE(R.string.workspace_receive);

    public final int titleRes;

    WorkspacePanel(
        final int title) {

        titleRes = title;
    }
}
