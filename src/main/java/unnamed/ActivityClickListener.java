/*
 * Handles a click by asking the navigator, reached through the owner's cache and host activity, to
 * present the captured activity list. The list key is chosen by the index fixed at construction.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public final class ActivityClickListener implements View.OnClickListener {
	public final int index;

	public final QsoLogStore owner;

	public final ArrayList activities;

	public ActivityClickListener(QsoLogStore owner, ArrayList activities, int index) {
		this.index = index;
		this.owner = owner;
		this.activities = activities;
	}

	@Override
	public final void onClick(View view) {
		int index = this.index;
		ArrayList activities = this.activities;
		QsoLogStore owner = this.owner;
		// Index 0 presents under the key "activities". Every other index, including negative ones,
		// falls to "activity".
		switch (index) {
			case 0:

				((ActivityBinding) ((StateBridge) owner.cache).host.activity.services.navigator)
						.presentList(activities, "activities");
				return;

			default:
				((ActivityBinding) ((StateBridge) owner.cache).host.activity.services.navigator)
						.presentList(activities, "activity");
				return;
		}
	}
}
