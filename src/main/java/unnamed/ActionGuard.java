/*
 * Reports whether a pending action for an operator panel should be abandoned: it returns true once
 * the coordinator's worker has stopped, once the transmit bridge has moved to another index, or
 * once the panel reports that the request's slot has changed.
 */
package unnamed;

import java.util.function.BooleanSupplier;

public final class ActionGuard implements BooleanSupplier {
	public final OperatorPanel owner;
	public final int index;
	public final OperatorId request;
	public final CacheKey3 token;

	public ActionGuard(OperatorPanel owner, int index, OperatorId request, CacheKey3 token) {
		this.owner = owner;
		this.index = index;
		this.request = request;
		this.token = token;
	}

	@Override
	public final boolean getAsBoolean() {
		OperatorPanel owner = this.owner;
		int index = this.index;
		return !((TxCoordinator)owner.context).worker.running || index != ((CqTransmitBridge)owner.txSession).currentIndex() || owner.isSlotChanged(this.request, this.token);
	}
}
