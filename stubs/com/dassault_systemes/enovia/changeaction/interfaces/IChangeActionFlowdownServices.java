// Stand-in for the host server's change services: the flowdown between two change actions.
package com.dassault_systemes.enovia.changeaction.interfaces;

import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;

import matrix.db.Context;

public interface IChangeActionFlowdownServices {
	enum FlowdownStatus {
		PENDING, DONE
	}

	FlowdownStatus getFlowdownStatus(Context context, ChangeAction upstream, ChangeAction downstream);
}
