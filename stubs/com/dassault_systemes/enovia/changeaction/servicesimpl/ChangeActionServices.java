// Stand-in for the host server's change services: change actions, their impacts, change
// control, dependencies and mails, over the text database. A mail is a new object MAIL-n.
package com.dassault_systemes.enovia.changeaction.servicesimpl;

import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.ChangeActionUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

public class ChangeActionServices {
	private static final String[] GROUPS = { "owner", "contributors", "reviewers", "followers", "coOwners" };

	public static ChangeAction getChangeAction(Context context, String id) throws Exception {
		if (!context.exists(id)) {
			throw new Exception("No change action " + id);
		}
		return new ChangeAction(id);
	}

	public void checkIfChangeObjectIsLastChildAndPromoteFatherIfAny(Context context, String changeActionId,
			String subjectKey, String messageKey, String bundle) {
		String changeOrder = context.get(changeActionId, "changeOrder");
		if (changeOrder == null || changeOrder.isEmpty()) {
			return;
		}
		for (String id : context.ids()) {
			String current = context.get(id, "current");
			if (changeOrder.equals(context.get(id, "changeOrder")) && !"Complete".equals(current)
					&& !"Cancelled".equals(current)) {
				return;
			}
		}
		int state = ChangeActionUtil.STATES.indexOf(context.get(changeOrder, "current"));
		if (state >= 0 && state + 1 < ChangeActionUtil.STATES.size()) {
			context.set(changeOrder, "current", ChangeActionUtil.STATES.get(state + 1));
		}
		mail(context, context.getList(changeOrder, "owner"), bundle, subjectKey, messageKey);
	}

	public Map<String, Map<String, String>> getImpactsFromListObject(Context context, List<String> ids) {
		Map<String, Map<String, String>> impacts = new LinkedHashMap<String, Map<String, String>>();
		for (String id : ids) {
			Map<String, String> changes = new LinkedHashMap<String, String>();
			for (String change : context.ids()) {
				if ("Change Action".equals(context.get(change, "type"))
						&& new ChangeAction(change).getPhysicalIdsImpactedByChangeAction(context).contains(id)) {
					changes.put(change, context.get(change, "current"));
				}
			}
			impacts.put(id, changes);
		}
		return impacts;
	}

	public void setObjectAsChangeControlled(Context context, String id, String changeActionId) {
		context.set(id, "interface[Change Control]", "TRUE");
		context.set(id, "attribute[Change Id]", changeActionId == null ? "" : changeActionId);
	}

	public void unsetObjectAsChangeControlled(Context context, String id) {
		context.set(id, "interface[Change Control]", null);
		context.set(id, "attribute[Change Id]", null);
	}

	public static int checkObjectTransitionAllowed(Context context, String id, String state) {
		if (!"TRUE".equals(context.get(id, "interface[Change Control]"))) {
			return 0;
		}
		String changeActionId = context.getCustomData("Change Id");
		if (changeActionId == null || changeActionId.isEmpty()) {
			return 2;
		}
		if (!new ChangeAction(changeActionId).getPhysicalIdsImpactedByChangeAction(context).contains(id)
				|| !"In Work".equals(context.get(changeActionId, "current"))) {
			return 1;
		}
		return 0;
	}

	public static boolean checkDependenciesAndCoDependenciesForPromote(Context context, String id, String nextState) {
		return reached(context, context.getList(id, "dependsOn"), nextState)
				&& reached(context, context.getList(id, "coDependsOn"), context.get(id, "current"));
	}

	/** True when every change action is at the state or later, and none is cancelled. */
	private static boolean reached(Context context, List<String> changeActionIds, String state) {
		for (String id : changeActionIds) {
			String current = context.get(id, "current");
			if ("Cancelled".equals(current) || ChangeActionUtil.STATES.indexOf(current) < ChangeActionUtil.STATES.indexOf(state)) {
				return false;
			}
		}
		return true;
	}

	public static void sendNotification(Context context, ChangeAction changeAction, String subjectKey,
			String messageKey, String bundle, boolean toOwner, boolean toContributors, boolean toReviewers,
			boolean toFollowers, boolean toCoOwners) {
		boolean[] chosen = { toOwner, toContributors, toReviewers, toFollowers, toCoOwners };
		List<String> to = new ArrayList<String>();
		for (int i = 0; i < GROUPS.length; i++) {
			if (chosen[i]) {
				addAbsent(to, context.getList(changeAction.getChangeActionPhysicalId(), GROUPS[i]));
			}
		}
		mail(context, to, bundle, subjectKey, messageKey);
	}

	public static void sendMailRelatedToDependencies(Context context, String id, String fromState) {
		List<String> linked = context.getList(id, "dependsOn");
		linked.addAll(context.getList(id, "coDependsOn"));
		for (String other : context.ids()) {
			if (context.getList(other, "dependsOn").contains(id) || context.getList(other, "coDependsOn").contains(id)) {
				linked.add(other);
			}
		}
		List<String> owners = new ArrayList<String>();
		for (String change : linked) {
			addAbsent(owners, context.getList(change, "owner"));
		}
		mail(context, owners, "emxEnterpriseChangeMgtStringResource",
				"EnterpriseChangeMgt.Message.Subject.ChangeActionStateChange",
				"EnterpriseChangeMgt.Message.Body.ChangeActionStateChange");
	}

	public static String getFormattedNoticeFromObjectId(Context context, String id, String bundle, String key) {
		String name = context.get(id, "name");
		return text(context, bundle, key, name == null ? id : name);
	}

	public static String getFormattedNoticeFromRelId(Context context, String relId, String bundle, String key) {
		return getFormattedNoticeFromObjectId(context, relId, bundle, key);
	}

	private static void addAbsent(List<String> list, List<String> values) {
		for (String value : values) {
			if (!list.contains(value)) {
				list.add(value);
			}
		}
	}

	private static String text(Context context, String bundle, String key, Object... args) {
		return MessageFormat.format(EnoviaResourceBundle.getProperty(context, bundle, context.getLocale(), key), args);
	}

	private static void mail(Context context, List<String> to, String bundle, String subjectKey, String bodyKey) {
		if (to.isEmpty()) {
			return;
		}
		String mail = context.newId("MAIL");
		context.set(mail, "type", "Mail");
		context.setList(mail, "to", to);
		context.set(mail, "subject", text(context, bundle, subjectKey));
		context.set(mail, "body", text(context, bundle, bodyKey));
	}
}
