// Stand-in for the host server's change services: an item proposed on a change action.
package com.dassault_systemes.enovia.changeaction.interfaces;

import matrix.db.Context;

public interface IProposedChanges {
	Operation getProposedOperation(Context context);

	String getStatus(Context context);

	/** The operation proposed on the item. */
	interface Operation {
		String getOperationName();
	}
}
