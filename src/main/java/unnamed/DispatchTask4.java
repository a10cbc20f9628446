/*
 * Runs one batch write of a list against the database handle it is given, and uses the kind to
 * choose which of the owner DAO's four adapters does the write.
 */
package unnamed;

import java.util.List;

public final class DispatchTask4 implements Executable {
	public final int kind;
	public final OperatorDao owner;
	public final List items;

	public DispatchTask4(OperatorDao owner, List items, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.items = items;
	}

	@Override
	public final Object execute(Object connection) {
		int kind = this.kind;
		List items = this.items;
		OperatorDao owner = this.owner;
		Database database = (Database)connection;
		switch (kind) {
			case 0:
				owner.itemInsertAdapter.insertAll(database, items);
				return null;
			case 1:
				owner.itemUpdateAdapter.handleAll(database, items);
				return null;
			case 2:
				owner.entryInsertAdapter.insertAll(database, items);
				return null;
			// Any kind other than 0, 1 or 2 goes to the record insert adapter, and every branch
			// returns null.
			default:
				owner.recordInsertAdapter.insertAll(database, items);
				return null;
		}
	}
}
