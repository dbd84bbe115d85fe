// Stand-in for the host server's collaboration layer: the sync maps each mirror in the
// "mirrors" list of an element to that element.
package com.dassault_systemes.vplmintegration.unifiedchange.factory;

import com.dassault_systemes.vplmintegration.unifiedchange.itf.IVPLMJChangeCollaborationModeler;

import java.util.HashMap;
import java.util.Map;

public class VPLMJChangeCollaborationFactory {
	public static IVPLMJChangeCollaborationModeler getChangeCollaborationAbstraction() {
		return (context, changeIds, operations, elementIds) -> {
			Map<String, String> mirrorToSource = new HashMap<String, String>();
			for (String elementId : elementIds) {
				for (String mirror : context.getList(elementId, "mirrors")) {
					mirrorToSource.put(mirror, elementId);
				}
			}
			return mirrorToSource;
		};
	}
}
