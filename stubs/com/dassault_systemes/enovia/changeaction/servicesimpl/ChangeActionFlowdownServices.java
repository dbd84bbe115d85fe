// Stand-in for the host server's change services: a flowdown is pending while an item
// proposed upstream is neither proposed nor realized downstream.
package com.dassault_systemes.enovia.changeaction.servicesimpl;

import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.interfaces.IChangeActionFlowdownServices;

import java.util.Set;

import matrix.db.Context;

public class ChangeActionFlowdownServices implements IChangeActionFlowdownServices {
	public FlowdownStatus getFlowdownStatus(Context context, ChangeAction upstream, ChangeAction downstream) {
		Set<String> downstreamItems = downstream.getPhysicalIdsImpactedByChangeAction(context);
		for (String item : context.getList(upstream.getChangeActionPhysicalId(), "proposed")) {
			if (!downstreamItems.contains(item)) {
				return FlowdownStatus.PENDING;
			}
		}
		return FlowdownStatus.DONE;
	}
}
