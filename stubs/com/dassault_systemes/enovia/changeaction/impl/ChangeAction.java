// Stand-in for the host server's change services: a change action, read from the data on
// its object in the text database.
package com.dassault_systemes.enovia.changeaction.impl;

import com.dassault_systemes.enovia.changeaction.interfaces.IProposedChanges;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionChecks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class ChangeAction {
	private final String id;

	public ChangeAction(String id) {
		this.id = id;
	}

	public String getChangeActionPhysicalId() {
		return id;
	}

	public BusinessObject getCaBusinessObject() {
		return new BusinessObject(id);
	}

	public BusinessObject getBusinessObject() {
		return getCaBusinessObject();
	}

	public String getOwner(Context context) {
		return context.get(id, "owner");
	}

	public List<IProposedChanges> getProposed(Context context) {
		List<IProposedChanges> proposed = new ArrayList<IProposedChanges>();
		for (String element : context.getList(id, "proposed")) {
			proposed.add(new IProposedChanges() {
				public Operation getProposedOperation(Context ctx) {
					return () -> valueOf(ctx, "operation[" + element + "]");
				}

				public String getStatus(Context ctx) {
					return valueOf(ctx, "status[" + element + "]");
				}
			});
		}
		return proposed;
	}

	private String valueOf(Context context, String select) {
		String value = context.get(id, select);
		return value == null ? "" : value;
	}

	public List<String> getRealized(Context context) {
		return context.getList(id, "realized");
	}

	public List<String> getRealizedWithoutTransferred(Context context) {
		List<String> realized = getRealized(context);
		realized.removeIf(element -> valueOf(context, "status[" + element + "]").equals("Transferred"));
		return realized;
	}

	public HashSet<String> getPhysicalIdsImpactedByChangeAction(Context context) {
		HashSet<String> impacted = new HashSet<String>(context.getList(id, "proposed"));
		impacted.addAll(getRealized(context));
		return impacted;
	}

	public List<String> getUnconsumedPlaceholders(Context context) {
		List<String> placeholders = new ArrayList<String>();
		for (String element : context.getList(id, "proposed")) {
			if ("Placeholder".equals(context.get(element, "type")) && !"TRUE".equals(context.get(element, "consumed"))) {
				placeholders.add(element);
			}
		}
		return placeholders;
	}

	public boolean isOnHold(Context context) {
		return "TRUE".equals(context.get(id, "onHold"));
	}

	public boolean isBeforeInWork(Context context) {
		return ChangeActionUtil.isBefore(context.get(id, "current"), "In Work");
	}

	public boolean isBeforeApproval(Context context) {
		return ChangeActionUtil.isBefore(context.get(id, "current"), "In Approval");
	}

	public boolean isBeforeApproved(Context context) {
		return ChangeActionUtil.isBefore(context.get(id, "current"), "Approved");
	}

	public boolean isCancelled(Context context) {
		return "Cancelled".equals(context.get(id, "current"));
	}

	public BusinessObject getConnectedChangeRequest(Context context) {
		return connected(context, "changeRequest");
	}

	public BusinessObject getConnectedChangeOrder(Context context) {
		return connected(context, "changeOrder");
	}

	private BusinessObject connected(Context context, String select) {
		String other = valueOf(context, select);
		return other.isEmpty() ? null : new BusinessObject(other);
	}

	public void addPersonAsFollower(Context context, String person, boolean notify) {
		List<String> followers = context.getList(id, "followers");
		if (!followers.contains(person)) {
			followers.add(person);
			context.setList(id, "followers", followers);
		}
	}

	public void createRoutesFromTemplateAndReviewers(Context context, String purpose) {
		if (ChangeActionChecks.checkChangeActionHasReviewerOrRouteTemplate(context, this) != 0) {
			return;
		}
		String route = context.newId("ROUTE");
		context.set(route, "type", "Route");
		context.set(route, "current", "In Process");
		context.set(route, "purpose", purpose);
		context.setList(route, "reviewers", context.getList(id, "reviewers"));
		context.set(route, "template", context.get(id, "routeTemplate"));
		List<String> routes = context.getList(id, "routes");
		routes.add(route);
		context.setList(id, "routes", routes);
	}

	public void stopRouteConnectedToCA(Context context) {
		for (String route : context.getList(id, "routes")) {
			if (!"Complete".equals(context.get(route, "current"))) {
				context.set(route, "current", "Stopped");
			}
		}
	}

	public boolean checkReviewersAndBaseline(Context context) {
		for (String reviewer : context.getList(id, "reviewers")) {
			if (!ChangeActionUtil.isPersonAllowedToBeOwner(context, reviewer)) {
				return false;
			}
		}
		return true;
	}

	public void processTransactionsAndUpdateRealizedChangeOnFT(Context context, String ceStamp, String changeId,
			List<RealizedOperation> operations, List<String> impactedIds, List<String> otherIds) {
		HashSet<String> impacted = getPhysicalIdsImpactedByChangeAction(context);
		List<String> realized = getRealized(context);
		for (String element : context.getList(id, "cestamp[" + ceStamp + "]")) {
			operations.add(new RealizedOperation(element));
			if (!impacted.contains(element)) {
				otherIds.add(element);
				continue;
			}
			impactedIds.add(element);
			if (!realized.contains(element)) {
				realized.add(element);
			}
		}
		context.setList(id, "realized", realized);
	}
}
