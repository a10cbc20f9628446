/*
 * Releases a TX task in one of two ways. Opcodes 0 and 2 release through the QSO context with a
 * dispatch-failed or canceled message, while opcode 1 and any other opcode release the transceiver
 * lease.
 */
package unnamed;

/** Finishes or releases a QSO TX task, chosen by the opcode. */
public final class TxDispatchTask implements Runnable {
	public final int opcode;
	public final QsoTransmitter owner;
	public final ReleaseToken task;

	public TxDispatchTask(QsoTransmitter owner, ReleaseToken task, int opcode) {
		this.opcode = opcode;
		this.owner = owner;
		this.task = task;
	}

	@Override
	public final void run() {
		switch (opcode) {
			case 0:
				this.owner.qsoContext.releaseWithMessage(this.task, "QSO TX dispatch failed");
				break;
			case 1:
				this.owner.transceiver.releaseLease(task);
				break;
			case 2:
				this.owner.qsoContext.releaseWithMessage(this.task, "QSO TX canceled before dispatch");
				break;
			default:
				this.owner.transceiver.releaseLease(this.task);
		}
	}
}
