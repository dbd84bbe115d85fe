// Stand-in for the host server's collaboration layer: the sync run after a change-log stamp.
package com.dassault_systemes.vplmintegration.unifiedchange.itf;

import java.util.List;
import java.util.Map;

import matrix.db.Context;

public interface IVPLMJChangeCollaborationModeler {
	/** Returns mirror id to source element id. */
	Map<String, String> postProcessingSync(Context context, List<String> changeIds, List<Object> operations,
			List<String> elementIds) throws Exception;
}
