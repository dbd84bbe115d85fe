// Stand-in for the host server's change services: helpers over the text database.
package com.dassault_systemes.enovia.changeaction.impl;

import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public class ChangeActionUtil {
	/** The states of a change action in order; Cancelled stands apart. */
	public static final List<String> STATES = List.of("Prepare", "In Work", "In Approval", "Approved", "Complete");
	private static final List<String> ROLES = List.of("Reader", "Contributor", "Author", "Leader");

	/** True when current is on the ladder before state. */
	public static boolean isBefore(String current, String state) {
		int index = STATES.indexOf(current);
		return index >= 0 && index < STATES.indexOf(state);
	}

	public static List<String> getChangesAssociatedToCeStamp(Context context, String ceStamp) {
		List<String> changes = new ArrayList<String>();
		for (String id : context.ids()) {
			if (context.get(id, "cestamp[" + ceStamp + "]") != null) {
				changes.add(id);
			}
		}
		return changes;
	}

	public static ArrayList<String> retrieveCompletionRequestedFromInputList(Context context, List<String> inputIds,
			String interfaceName) {
		ArrayList<String> requested = new ArrayList<String>();
		for (String id : inputIds) {
			for (String element : context.getList(id, "completionRequested")) {
				if (!requested.contains(element)) {
					requested.add(element);
				}
			}
		}
		return requested;
	}

	public static void addSelectablesForConfig(Context context, StringList selects) {
		selects.add("configured");
	}

	public static boolean checkIfConfiguredFromSelectables(Context context, BusinessObjectWithSelect selected) {
		return "TRUE".equals(selected.getSelectData("configured"));
	}

	public static String getInterface_ChangeControl(Context context) {
		return "Change Control";
	}

	public static String getAttribute_ChangeId(Context context) {
		return "Change Id";
	}

	public static String getChangeOwnerBaselineExpression(Context context) {
		return PropertyUtil.getSchemaProperty(context, "ChangeOwnerBaseline");
	}

	public static boolean isPersonAllowedToBeOwner(Context context, String person) {
		int lowest = getChangeOwnerBaselineExpression(context).equalsIgnoreCase("Leader") ? 3 : 1;
		return "Person".equals(context.get(person, "type")) && ROLES.indexOf(context.get(person, "role")) >= lowest;
	}
}
