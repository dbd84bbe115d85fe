// Stand-in for the host server's change services: the flowdown links are the ids in the
// change action's "flowdownFrom" list.
package com.dassault_systemes.enovia.changedependencies.factory;

import com.dassault_systemes.enovia.changedependencies.interfaces.IChangeDependenciesServices;
import com.dassault_systemes.enovia.changedependencies.interfaces.IChangeDependencyLink;

import java.util.ArrayList;
import java.util.List;

public class ChangeDependenciesFactory {
	public static IChangeDependenciesServices getChangeDependenciesServices() {
		return (context, changeActionId) -> {
			List<IChangeDependencyLink> links = new ArrayList<IChangeDependencyLink>();
			for (String upstream : context.getList(changeActionId, "flowdownFrom")) {
				links.add(() -> upstream);
			}
			return links;
		};
	}
}
