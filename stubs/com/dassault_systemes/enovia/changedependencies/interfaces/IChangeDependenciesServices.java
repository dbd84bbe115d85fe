// Stand-in for the host server's change services: the dependency links of a change action.
package com.dassault_systemes.enovia.changedependencies.interfaces;

import java.util.List;

import matrix.db.Context;

public interface IChangeDependenciesServices {
	List<IChangeDependencyLink> retrieveFlowdownWhereInputIsDownstream(Context context, String changeActionId);
}
