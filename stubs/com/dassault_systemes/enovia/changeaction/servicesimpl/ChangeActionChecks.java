// Stand-in for the host server's change services: the checks on a change action's data.
package com.dassault_systemes.enovia.changeaction.servicesimpl;

import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.ChangeActionUtil;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionMirrorObjectNotAssociatedException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectDoesNotExistException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectNotFrozenException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;

public class ChangeActionChecks {
	public static void checkProposedRealizedFrozen(Context context, ChangeAction changeAction) throws Exception {
		String id = changeAction.getChangeActionPhysicalId();
		List<String> realized = changeAction.getRealized(context);
		Set<String> items = new LinkedHashSet<String>(context.getList(id, "proposed"));
		items.addAll(realized);
		List<String> missing = new ArrayList<String>();
		List<String> notFrozen = new ArrayList<String>();
		for (String item : items) {
			if (!context.exists(item)) {
				missing.add(item);
			} else if (!isFrozen(context, item)) {
				notFrozen.add(item);
			}
		}
		if (!missing.isEmpty()) {
			throw new ChangeActionObjectDoesNotExistException(String.join(",", missing));
		}
		List<String> instances = new ArrayList<String>();
		for (String instance : context.getList(id, "instances")) {
			if (!isFrozen(context, instance)) {
				instances.add(context.get(instance, "from") + ":" + instance);
			}
		}
		if (!notFrozen.isEmpty() || !instances.isEmpty()) {
			throw new ChangeActionObjectNotFrozenException(
					String.join(",", notFrozen) + (instances.isEmpty() ? "" : "#" + String.join(",", instances)));
		}
		Set<String> mirrorsNotRealized = new LinkedHashSet<String>();
		for (String element : realized) {
			for (String mirror : context.getList(element, "mirrors")) {
				if (!realized.contains(mirror)) {
					mirrorsNotRealized.add(mirror);
				}
			}
		}
		if (!mirrorsNotRealized.isEmpty()) {
			throw new ChangeActionMirrorObjectNotAssociatedException(String.join(",", mirrorsNotRealized));
		}
	}

	private static boolean isFrozen(Context context, String id) {
		String current = context.get(id, "current");
		return "FROZEN".equals(current) || "RELEASED".equals(current);
	}

	public static int checkChangeActionHasReviewerOrRouteTemplate(Context context, ChangeAction changeAction) {
		String id = changeAction.getChangeActionPhysicalId();
		String template = context.get(id, "routeTemplate");
		return context.getList(id, "reviewers").isEmpty() && (template == null || template.isEmpty()) ? 1 : 0;
	}

	public static int checkCoStatusOrStandaloneInWork(Context context, ChangeAction changeAction) {
		return changeOrderReached(context, changeAction, "In Work");
	}

	public static int checkCoStatusOrStandaloneApproved(Context context, ChangeAction changeAction) {
		return changeOrderReached(context, changeAction, "Approved");
	}

	private static int changeOrderReached(Context context, ChangeAction changeAction, String state) {
		String changeOrder = context.get(changeAction.getChangeActionPhysicalId(), "changeOrder");
		if (changeOrder == null || changeOrder.isEmpty()) {
			return 0;
		}
		return ChangeActionUtil.STATES.indexOf(context.get(changeOrder, "current")) >= ChangeActionUtil.STATES.indexOf(state) ? 0 : 1;
	}

	public static boolean checkChangeActionHasAllRoutesApproved(Context context, ChangeAction changeAction) {
		for (String route : context.getList(changeAction.getChangeActionPhysicalId(), "routes")) {
			if (!"Complete".equals(context.get(route, "current"))) {
				return false;
			}
		}
		return true;
	}
}
