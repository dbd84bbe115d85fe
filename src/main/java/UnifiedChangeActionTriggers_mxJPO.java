/*
 * Trigger entry points for change actions. ChangeLogOnFT takes a CE stamp, collects the change
 * actions with operations under it, and decides which elements must carry change control and for
 * which change action. It works in three stamped transactions under a pushed context. The first
 * gathers realized operations, impacted and other element ids, and their completion-request groups
 * into shared maps. The second passes those ids to the change-collaboration sync, which returns
 * element-to-mirror associations. The third re-checks elements under investigation against their
 * groups and mirrors, then writes the Change Control interface and attributes; the second trigger
 * only returns 0.
 */
import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.ChangeActionUtil;
import com.dassault_systemes.enovia.changeaction.impl.RealizedOperation;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionServices;
import com.dassault_systemes.vplmintegration.unifiedchange.factory.VPLMJChangeCollaborationFactory;
import com.dassault_systemes.vplmintegration.unifiedchange.itf.IVPLMJChangeCollaborationModeler;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.TransactionParameters;
import matrix.db.Vault;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Triggers JPO for Unified Change Actions.
 * 
 */
public class UnifiedChangeActionTriggers_mxJPO {

	/**
	 * Logger obtained under the ChangeAction class name, so the level configured for that class
	 * decides which of the many trace messages below are emitted.
	 */
	private static final XLogger _logger = XLoggerFactory.getXLogger(ChangeAction.class); 
	
	/**
	 * Trigger processing the change actions associated to a CE stamp and updating change control on the impacted objects
	 * @param ctx - context
	 * @param args[0] - Ce Stamp
	 * @return 0
	 * @throws Exception
	 */
	public int ChangeLogOnFT(Context ctx, String[] args) throws Exception
	{
		_logger.trace("Entry Time in the trigger FT JPO : {}" , System.currentTimeMillis());
		try
		{
			// The context is pushed before any read or write so that everything below runs under
			// it; the finally block pops it on normal return, early return and error alike.
			goSuperUser(ctx);
			// args must hold the stamp at index 0; an empty array throws here, and the catch below
			// prints and rethrows that error after the finally pops the context.
			_logger.trace("CESTAMP Input is : " + args[0]);
			String ceStamp = args[0];
			// A transaction already open on the context is committed first, so that a fresh update
			// transaction bound to the stamp can be started next.
			boolean needNewTransaction = false;
			if (ctx.isTransactionActive()) {
				needNewTransaction = true;
			}
			if (needNewTransaction) {
				ctx.commit();
			}
			// These same parameters (update mode plus the stamp) are reused for every transaction
			// started in this method, so all three phases run under the stamp.
			TransactionParameters param = new TransactionParameters();
			param.setUpdate(true);
			param.setCeStamp(ceStamp);
			ctx.start(param);
			// Get the Changes Associated to the CE stamp
			List changeIdsThatHaveOpsInCESTAMP = ChangeActionUtil.getChangesAssociatedToCeStamp(ctx, ceStamp);
			// If no change actions to find the operation for. Simply return.
			if (changeIdsThatHaveOpsInCESTAMP.size() == 0) {
				// Returning here skips every commit below and the exit trace; the finally block
				// still pops the context.
				_logger.trace("No Changes this is not necessary");
				return 0;
			}
			// Realized operations from every change action are appended here and later handed to
			// the sync as a single list.
			List returnedRealizedOperations = new ArrayList();
			// Ids of change actions whose current state equals their policy's Complete state;
			// elements claimed for these actions get an empty Change Id instead of the action id.
			List completedChangeActionIds = new ArrayList();
			// Element id to its completion-request group: the element plus the ids the Change
			// Control lookup returned for it. A singleton value means nothing else completes with
			// that element.
			Map<String, List<String>> completionRequestedMap = new HashMap<String, List<String>>();
			// Element id to the physical id of the change action that will own its change control;
			// entries are only put when the key is absent, so the first action to claim an element
			// keeps it.
			Map<String, String> objectsToSetCCToCA = new HashMap<String, String>();
			// Element id to a candidate change action for elements seen only as other ids; each is
			// re-examined after the sync and, if not promoted, ends with Change Id cleared.
			Map<String, String> objectsToInvestigateCCToCA = new HashMap<String, String>();
			// Maps a change action physical id back to the loaded object, so the investigation
			// phase can ask that action which ids it impacts.
			Map<String, ChangeAction> mapCAIdToCA = new HashMap<String, ChangeAction>();
			for (Object changeIdThatHasOpsInCestamp : changeIdsThatHaveOpsInCESTAMP) {
				String changeId = (String) changeIdThatHasOpsInCestamp;
				// Null or empty ids from the stamp lookup are skipped and never loaded.
				if (changeId == null || changeId.isEmpty()) {
					continue;
				}
				ChangeAction changeActionObj = ChangeActionServices.getChangeAction(ctx, changeId);
				// Fresh empty lists for each change action; the call below fills them with the
				// action's realized operations, its impacted ids and its other ids for this stamp.
				ArrayList ftRealizedOperations = new ArrayList();
				List impactedIds = new ArrayList();
				List otherIds = new ArrayList();
				changeActionObj.processTransactionsAndUpdateRealizedChangeOnFT(ctx, ceStamp, changeId, ftRealizedOperations,
						impactedIds, otherIds);
				mapCAIdToCA.put(changeActionObj.getChangeActionPhysicalId(), changeActionObj);
				// Policy and current state are read in one select to test whether this change
				// action is already complete.
				StringList busSelects = new StringList();
				busSelects.add("policy");
				busSelects.add("current");
				busSelects.add("physicalid");
				BusinessObjectWithSelect busWS = changeActionObj.getCaBusinessObject().select(ctx, busSelects);
				// The Complete state name is resolved from this action's own policy, so each
				// action is compared against its own policy's state name; the comparison below is
				// exact and case-sensitive.
				String stateCA_Complete = PropertyUtil.getSchemaProperty(ctx,
						"policy", busWS.getSelectData("policy"),
						"state_Complete");
				_logger.trace("stateCA_Complete : {}" , stateCA_Complete);
				_logger.trace("ca current : {}" , busWS.getSelectData("current"));
				if (busWS.getSelectData("current").equals(stateCA_Complete)) {
					completedChangeActionIds.add(changeId);
				}
				returnedRealizedOperations.addAll(ftRealizedOperations);
				
				// Enforce to set CC object only if the object is still existing in the database
				for (Iterator iterator = impactedIds.iterator(); iterator.hasNext();) {
					String id = (String) iterator.next();
					BusinessObject busObj = new BusinessObject(id);
					try {
						if (!busObj.exists(ctx)) {
							iterator.remove();
						}
					} catch (Exception e) {
						iterator.remove();
					}
				}
				// Same existence filter for the other ids.
				for (Iterator iterator = otherIds.iterator(); iterator.hasNext();) {
					String id = (String) iterator.next();
					BusinessObject busObj = new BusinessObject(id);
					try {
						if (!busObj.exists(ctx)) {
							iterator.remove();
						}
					} catch (Exception e) {
						iterator.remove();
					}
				}
				
				// Expansion iterates over a snapshot of both lists, so ids appended to impactedIds
				// or otherIds below are not themselves expanded in this pass.
				List elementsToEvaluateCompletionRequested = new ArrayList();
				elementsToEvaluateCompletionRequested.addAll(impactedIds);
				elementsToEvaluateCompletionRequested.addAll(otherIds);
				for (Object inscopeElementId : elementsToEvaluateCompletionRequested) {
					String inscopeElementIdStr = (String) inscopeElementId;
					// An element whose group was already stored, by this or an earlier change
					// action, is skipped, and its group is not merged into this action's lists.
					if (completionRequestedMap.get(inscopeElementIdStr) != null) {
						continue;
					}
					ArrayList listElements = new ArrayList();
					listElements.add(inscopeElementIdStr);
					// The lookup is made one element at a time with the Change Control label,
					// returning the ids that must complete together with that element.
					ArrayList listCompletionRequests = ChangeActionUtil
							.retrieveCompletionRequestedFromInputList(ctx, listElements, "Change Control");
					
					// No group, or a group holding only the element itself, is stored as a
					// singleton and adds nothing to the lists. Example: lookup for A returns [A],
					// so the map gets A=[A].
					if (listCompletionRequests == null || listCompletionRequests.isEmpty()
							|| (listCompletionRequests.size() == 1 && listCompletionRequests.contains(inscopeElementIdStr))) {
						List alone = new ArrayList();
						alone.add(inscopeElementIdStr);
						completionRequestedMap.put(inscopeElementIdStr, alone);
						continue;
					}
					// The element is appended to its own group when the lookup left it out, so
					// each stored multi-member group contains its key. Example: lookup for A
					// returns [B, C], giving [B, C, A].
					if (!listCompletionRequests.contains(inscopeElementIdStr)) {
						listCompletionRequests.add(inscopeElementIdStr);
					}
					// The group is copied into a new list before it is stored, so later changes to
					// the lookup result do not reach the map entry.
					List list = new ArrayList();
					for (Object object : listCompletionRequests) {
						String poId = (String) object;
						list.add(poId);
					}
					completionRequestedMap.put(inscopeElementIdStr, list);

					// Group members take the category of the element that brought them in: a group
					// found from an impacted id makes every member impacted, without adding
					// duplicates.
					if (impactedIds.contains(inscopeElementIdStr)) {
						for (Object object : listCompletionRequests) {
							String poId = (String) object;
							if (!impactedIds.contains(poId)) {
								impactedIds.add(poId);
							}

						}
					}
					// An element present in both lists extends both of them; that overlap is
					// resolved just below.
					if (otherIds.contains(inscopeElementIdStr)) {
						for (Object object : listCompletionRequests) {
							String poId = (String) object;
							if (!otherIds.contains(poId)) {
								otherIds.add(poId);
							}
						}
					}

				}

				// Enforce to set CC object only if the object is not impacted
				// already
				for (Iterator iterator = otherIds.iterator(); iterator.hasNext();) {
					// Impacted wins over other: any id in both lists leaves otherIds, so this
					// action handles it once, as impacted.
					String o = (String) iterator.next();
					if (impactedIds.contains(o)) {
						iterator.remove();
					}
				}

				// Impacted ids claim this change action unless an earlier action claimed them
				// first, and they leave the investigation map because a claim settles the element.
				for (Object otId : impactedIds) {
					String otIdStr = (String) otId;
					boolean containsObjectToSetCCToCA = false;
					if (objectsToSetCCToCA.get(otIdStr) != null) {
						containsObjectToSetCCToCA = true;
					}
					boolean containsObjectToInvestigateCCToCA = false;
					if (objectsToInvestigateCCToCA.get(otIdStr) != null) {
						containsObjectToInvestigateCCToCA = true;
					}
					if (!containsObjectToSetCCToCA) {
						objectsToSetCCToCA.put(otIdStr, changeActionObj.getChangeActionPhysicalId());
					}
					if (containsObjectToInvestigateCCToCA) {
						objectsToInvestigateCCToCA.remove(otIdStr);
					}
				}
				// Other ids become candidates only when no action has claimed or investigated them
				// yet. Example: action 1 lists X as other and action 2 lists X as impacted; X ends
				// claimed for action 2 and is removed from investigation.
				for (Object otId : otherIds) {
					String otIdStr = (String) otId;
					boolean containsObjectToSetCCToCA = false;
					if (objectsToSetCCToCA.get(otIdStr) != null) {
						containsObjectToSetCCToCA = true;
					}
					boolean containsObjectToInvestigateCCToCA = false;
					if (objectsToInvestigateCCToCA.get(otIdStr) != null) {
						containsObjectToInvestigateCCToCA = true;
					}
					if (!containsObjectToSetCCToCA && !containsObjectToInvestigateCCToCA) {
						objectsToInvestigateCCToCA.put(otIdStr, changeActionObj.getChangeActionPhysicalId());
					}
				}
			}
			// commit transaction - we can now call in the CS to do the
			// collaboration sync
			ctx.commit();
			// The first phase is committed and a new stamped transaction opened, so aborting a
			// failed sync below does not undo what the first phase wrote.
			ctx.start(param);
			// This custom data flag is TRUE only for the duration of the sync; both the success
			// path and the catch reset it to FALSE.
			ctx.setCustomData("VPLMInteg-DuringCaAutoExecution", "TRUE");
			// Sync result: mirror id as key, associated element id as value; it stays empty when
			// the sync throws.
			Map<String, String> returnedAssociationsMap = new HashMap<String, String>();
			// Inverse of the sync result: element id to the list of its distinct mirror ids.
			Map<String, List<String>> mirrorIdsMap = new HashMap<String, List<String>>();
			// Call the synchronization algorithm
			_logger.trace("Call the synchronization algorithm");
			try
			{
				// The realized operations are copied into a new list, so the sync receives its own
				// list rather than the accumulator.
				List returnedRealizedOperationsCopy = new ArrayList();
				for(RealizedOperation returnedRealizedOperation: (List <RealizedOperation>) returnedRealizedOperations)
				{
					returnedRealizedOperationsCopy.add( returnedRealizedOperation);
				}
				IVPLMJChangeCollaborationModeler changeAbstraction = VPLMJChangeCollaborationFactory.getChangeCollaborationAbstraction();
				List elementsToConsider = new ArrayList();
				// The sync receives element ids: the keys of both element maps.
				elementsToConsider.addAll(objectsToSetCCToCA.keySet());
				// Claimed and candidate keys are disjoint, because the first phase removes a
				// claimed id from investigation and never adds a claimed one, so each id is passed
				// once.
				elementsToConsider.addAll(objectsToInvestigateCCToCA.keySet());
				returnedAssociationsMap = changeAbstraction.postProcessingSync(ctx, changeIdsThatHaveOpsInCESTAMP, returnedRealizedOperationsCopy,
						elementsToConsider);
				// Entries with a null key or value are skipped; each other mirror is appended
				// under its element unless already listed. Example: {M1=E, M2=E, M1=E} gives
				// E=[M1, M2].
				for (Map.Entry<String, String> entry : returnedAssociationsMap.entrySet()) {
					String value = entry.getValue();
					String key = entry.getKey();
					if (value != null && key != null) {
						if(mirrorIdsMap.get(value)!=null && !mirrorIdsMap.get(value).contains(key))
						{
							mirrorIdsMap.get(value).add(key);
						}else if(mirrorIdsMap.get(value)==null)
						{
							List mirrorIds = new ArrayList();
							mirrorIds.add(key);
							mirrorIdsMap.put(value, mirrorIds);
						}
					}

				}
				ctx.setCustomData("VPLMInteg-DuringCaAutoExecution", "FALSE");
				ctx.commit();
			} catch (Exception e) {
				// A failed sync is logged and its transaction aborted, then processing goes on
				// without mirrors, so change control is still written for the first-phase
				// elements.
				_logger.error("Error during sync process : " + e.getMessage());
				_logger.catching(e);
				ctx.setCustomData("VPLMInteg-DuringCaAutoExecution", "FALSE");
				ctx.abort();
			}
			// Third transaction: mirror group lookups and all change-control writes happen in it
			// and are committed together at the end.
			ctx.start(param);
			// Each mirror's completion group is computed below with the same rules as in the first
			// phase.
			List returnedMirrorIds = new ArrayList();
			// Distinct, non-empty mirror ids taken from the sync result; they are also included in
			// the bulk read below.
			for (Map.Entry<String, String> entry : returnedAssociationsMap.entrySet()) {
				String k = entry.getKey();
				_logger.trace("mirrorId is : {}" , k);
				if (k != null && !k.isEmpty() && !returnedMirrorIds.contains(k)) {
					returnedMirrorIds.add(k);
				}
			}
			for (Object object : returnedMirrorIds) {
				String physicalId = (String) object;
				// A mirror whose id already has a group, for example because it was itself an
				// in-scope element, keeps that group and is not looked up again.
				if (completionRequestedMap.get(physicalId) != null) {
					continue;
				}
				ArrayList listElements = new ArrayList();
				listElements.add(physicalId);
				ArrayList listCompletionRequests = ChangeActionUtil
						.retrieveCompletionRequestedFromInputList(ctx, listElements, "Change Control");

				// Example: mirror M with lookup [M] or nothing gives M=[M]; lookup [N] gives M=[N,
				// M].
				if (listCompletionRequests == null || listCompletionRequests.isEmpty()
						|| (listCompletionRequests.size() == 1 && listCompletionRequests.contains(physicalId))) {
					List alone = new ArrayList();
					alone.add(physicalId);
					completionRequestedMap.put(physicalId, alone);
					continue;
				}
				if (!listCompletionRequests.contains(physicalId)) {
					listCompletionRequests.add(physicalId);
				}
				List list = new ArrayList();
				for (Object o : listCompletionRequests) {
					String poId = (String) o;
					list.add(poId);
				}
				completionRequestedMap.put(physicalId, list);

			}
			
			// Promoted ids are collected here and removed only after the loop, because the
			// investigation map is being iterated and must not change inside it.
			List elementsToRemove = new ArrayList();
			List alreadyInvestigated = new ArrayList();
			ChangeAction changeAction = null;
			_logger.trace("Investigate elements");
			_logger.trace("objectsToInvestigateCCToCA : {}" , objectsToInvestigateCCToCA);
			// A candidate is promoted to a claim when its change action impacts the element, any
			// member of its group, any of its mirrors, or any member of a mirror's group.
			for (Map.Entry<String, String> entry : objectsToInvestigateCCToCA.entrySet()) {
				String caId = entry.getValue();
				_logger.trace("caId : {}" , caId);
				String elementId = entry.getKey();
				_logger.trace("elementsToRemove : {}" , elementsToRemove);
				// A member pulled in from a completion group outside the stamp has no recorded
				// group; like an element without one in the first phase, it is a group of its own.
				List completionElements = completionRequestedMap.get(elementId);
				if (completionElements == null) {
					completionElements = new ArrayList();
					completionElements.add(elementId);
				}
				List mirrorIds = mirrorIdsMap.get(elementId);
				// caId was stored from a loaded change action's physical id, which is also the key
				// used in mapCAIdToCA, so the action is found here.
				changeAction = mapCAIdToCA.get(caId);
				// The impacted set is fetched for each candidate and not cached, so an action with
				// several candidates is queried once per candidate.
				HashSet<String> setImpacted = changeAction.getPhysicalIdsImpactedByChangeAction(ctx);
				// Example: candidate X with group [X, Y], whose action impacts Y; added becomes
				// true, and both X and Y are claimed for that action.
				boolean added = false;
				if (setImpacted.contains(elementId)) {
					if (!added) {
						added = true;
					}
				}
				for (Object compElementId : completionElements) {
					String completionElementId = (String) compElementId;
					if (setImpacted.contains(completionElementId)) {
						if (!added) {
							added = true;
						}
					}
					
				}
				// Elements without mirrors skip this branch; mirrorIdsMap is empty whenever the
				// sync failed.
				if(mirrorIds!=null)
				{
					for (Object mirrorId : mirrorIds) {
						String mId = (String) mirrorId;
						if (setImpacted.contains(mId)) {
							if (!added) {
								added = true;
							}
						}
						List completionElementsMirror = completionRequestedMap.get(mId);
						for (Object object : completionElementsMirror) {
							String completionElementId = (String) object;
							if (setImpacted.contains(completionElementId)) {
								if (!added) {
									added = true;
								}
							}
						}
						
					}
				}
				_logger.trace("isImpacted : {}" , added);
				// On promotion, the element and its whole group claim this action where no claim
				// exists yet; a member already claimed keeps its earlier action but still leaves
				// investigation.
				if (added) {
					if (objectsToSetCCToCA.get(elementId) == null) {
						objectsToSetCCToCA.put(elementId, caId);
					}
					if (!elementsToRemove.contains(elementId)) {
						elementsToRemove.add(elementId);
					}
					for (Object compElementId : completionElements) {
						String completionElementId = (String) compElementId;
						if (objectsToSetCCToCA.get(completionElementId) == null) {
							objectsToSetCCToCA.put(completionElementId, caId);
						}
						if (!elementsToRemove.contains(completionElementId)) {
							elementsToRemove.add(completionElementId);
						}
					}
					

				}
			}
			_logger.trace("alreadyInvestigatedElements : {}" , alreadyInvestigated);
			
			_logger.trace("elementsToRemove : {}" , elementsToRemove);
			_logger.trace("objectsToInvestigateCCToCA : {}" , objectsToInvestigateCCToCA);
			_logger.trace("objectsToSetCCToCA : {}" , objectsToSetCCToCA);
			
			// Deferred removal: promoted elements and their group members leave the investigation
			// map, so the last loop does not clear their Change Id.
			for (Object obj : elementsToRemove) {
				String elementId = (String) obj;
				if (objectsToInvestigateCCToCA.get(elementId) != null) {
					objectsToInvestigateCCToCA.remove(elementId);
				}
			}
			
			// Every id a write below may touch: claimed, candidate, mirror, and every group
			// member; group members are added only if not already listed.
			List allInvestigationIds = new ArrayList();
			allInvestigationIds.addAll(objectsToSetCCToCA.keySet());
			allInvestigationIds.addAll(objectsToInvestigateCCToCA.keySet());
			allInvestigationIds.addAll(returnedMirrorIds);
			for (Map.Entry<String, List<String>> inputMap : completionRequestedMap.entrySet()) {
				if(inputMap.getValue()!=null)
				{
					for (Object elementId : inputMap.getValue()) {
						String elementIdStr = (String) elementId;
						if (!allInvestigationIds.contains(elementIdStr)) {
							allInvestigationIds.add(elementIdStr);
						}
					}
				}
				
			}
			
			// Bulk-read selectables: physical id for keying, interface presence, current Change
			// Id, the authority-control flag and kind-of tests for PLMReference and Part;
			// configuration selectables are appended for the configured check.
			String piSelect = "physicalid";
			String isInterfaceSelect = "interface[" + ChangeActionUtil.getInterface_ChangeControl(ctx) + "]";
			String attributeSelect = "attribute[" + ChangeActionUtil.getAttribute_ChangeId(ctx) + "]";
			String attributeVCPartSelect = "attribute[PLMReference.V_AuthorityControl]";
			String attributeCCPartSelect = "attribute[Change Controlled]";
			String isKindOfPLMRefSelect = "type.kindof[PLMReference]";
			String isKindOfPartSelect = "type.kindof[Part]";
			StringList busSelects = new StringList();
			busSelects.add(isInterfaceSelect);
			busSelects.add(attributeSelect);
			busSelects.add(attributeVCPartSelect);
			busSelects.add(isKindOfPLMRefSelect);
			busSelects.add(isKindOfPartSelect);
			busSelects.add(piSelect);
			ChangeActionUtil.addSelectablesForConfig(ctx, busSelects);
			// One query reads all ids at once. Results are keyed by physical id and rows without
			// one are dropped, so an id missing from this map is skipped by the write loops.
			List busWs = BusinessObject.getSelectBusinessObjectData(ctx,
					(String[]) allInvestigationIds.toArray(new String[allInvestigationIds.size()]), busSelects);
			Map busObjectsMap = new HashMap();
			for (Object o : busWs) {
				BusinessObjectWithSelect busWS = (BusinessObjectWithSelect) o;
				if (busWS.getSelectData(piSelect) == null || busWS.getSelectData(piSelect).isEmpty()) {
					continue;
				}
				busObjectsMap.put(busWS.getSelectData(piSelect), busWS);
			}
			// Claimed elements get the interface and flags where missing, and Change Id set to
			// their action, or cleared when the element is configured or the action is complete.
			for (Map.Entry<String, String> entry : objectsToSetCCToCA.entrySet()) {
				String elementId = entry.getKey();
				String caId = entry.getValue();
				BusinessObjectWithSelect busWSToTreat = (BusinessObjectWithSelect) busObjectsMap.get(elementId);
				if (busWSToTreat == null) {
					continue;
				}
				String oldAttribute = busWSToTreat.getSelectData(attributeVCPartSelect);
				_logger.trace("oldAttribute is : {}" , oldAttribute);
				String oldPartAttribute = busWSToTreat.getSelectData(attributeCCPartSelect);
				_logger.trace("oldPartAttribute is : {}" , oldPartAttribute);
				String kindOf = busWSToTreat.getSelectData(isKindOfPLMRefSelect);
				_logger.trace("kindOf is : {}" , kindOf);
				String kindOfPart = busWSToTreat.getSelectData(isKindOfPartSelect);
				_logger.trace("kindOfPart is : {}" , kindOfPart);
				String isInterface = busWSToTreat.getSelectData(isInterfaceSelect);
				_logger.trace("isInterface is : {}" , isInterface);
				String attribute = busWSToTreat.getSelectData(attributeSelect);
				_logger.trace("attribute is : {}" , attribute);
				boolean isConfigured = ChangeActionUtil.checkIfConfiguredFromSelectables(ctx, busWSToTreat);
				_logger.trace("isConfigured is {}" , isConfigured);
				// Writes go through a handle built from the id; the selected row is used only to
				// read current values.
				BusinessObject busObjectToTreat = new BusinessObject(elementId);
				AttributeList attrList = new AttributeList();
				// Attribute types are created for each element and opened only when an attribute
				// of that type is queued.
				AttributeType attrType = new AttributeType("PLMReference.V_AuthorityControl");
				AttributeType attrTypeCCPart = new AttributeType("Change Controlled");
				AttributeType attrTypeCA = new AttributeType("Change Id");
				// Authority control is set only on PLMReference kinds whose flag is not already
				// TRUE, compared ignoring case, so flagged objects get no extra write.
				if (kindOf != null && kindOf.equals("TRUE") && (oldAttribute == null || !oldAttribute.equalsIgnoreCase("TRUE"))) {
					attrType.open(ctx);
					Attribute attr = new Attribute(attrType, "TRUE");
					attrList.add(attr);
				}
				// Part kinds get Change Controlled set to True under the same not-already-set
				// rule.
				if (kindOfPart != null && kindOfPart.equals("TRUE")
						&& (oldPartAttribute == null || !oldPartAttribute.equalsIgnoreCase("TRUE"))) {
					attrTypeCCPart.open(ctx);
					Attribute attr = new Attribute(attrTypeCCPart, "True");
					attrList.add(attr);
				}
				// The interface is added directly, outside the attribute list, when the select
				// reports it null or FALSE.
				if (isInterface == null || isInterface.equalsIgnoreCase("FALSE")) {
					busObjectToTreat.addBusinessInterface(ctx, new BusinessInterface(
							"Change Control", new Vault("")));
				}
				// Example: action complete, so Change Id is emptied; action open, element
				// unconfigured, Change Id 'A' while caId is 'B', so Change Id becomes 'B'.
				if (isConfigured || completedChangeActionIds.contains(caId)) {
					
					if (attribute == null || !attribute.equals("")) {
						attrTypeCA.open(ctx);
						Attribute attr = new Attribute(attrTypeCA, "");
						attrList.add(attr);
					}
				} else {
					// When Change Id already equals caId nothing is queued, so an unchanged object
					// skips the attribute write.
					if (attribute == null || attribute.isEmpty() || !attribute.equals(caId)) {
						attrTypeCA.open(ctx);
						Attribute attr = new Attribute(attrTypeCA, caId);
						attrList.add(attr);
					} 
				}
				// Queued attributes are written in one call; update is issued even when nothing
				// was queued.
				if (!attrList.isEmpty()) {
					busObjectToTreat.setAttributeValues(ctx, attrList);
				}
				busObjectToTreat.update(ctx);
				// Mirrors of a claimed element take its action and the same write rules, and a
				// mirror counts as configured when its element is.
				List mirrorIds = mirrorIdsMap.get(elementId);
				if(mirrorIds!=null && !mirrorIds.isEmpty())
				{
					for (Object o : mirrorIds) {
						String mirrorId = (String) o;
						BusinessObjectWithSelect busWSToTreatMirror = (BusinessObjectWithSelect) busObjectsMap.get(mirrorId);
						if (busWSToTreatMirror == null) {
							continue;
						}
						String oldAttributeMirror = busWSToTreatMirror.getSelectData(attributeVCPartSelect);
						_logger.trace("mirrorOldAttribute is : {}" , oldAttributeMirror);
						String oldPartAttributeMirror = busWSToTreatMirror.getSelectData(attributeCCPartSelect);
						_logger.trace("mirrorOldPartAttribute is : {}" , oldPartAttributeMirror );
						String kindOfMirror = busWSToTreatMirror.getSelectData(isKindOfPLMRefSelect);
						_logger.trace("mirrorKindOf is : {}" , kindOfMirror);
						String kindOfPartMirror = busWSToTreatMirror.getSelectData(isKindOfPartSelect);
						_logger.trace("mirrorKindOfPart is : {}" , kindOfPartMirror);
						String isInterfaceMirror = busWSToTreatMirror.getSelectData(isInterfaceSelect);
						_logger.trace("mirrorIsInterface is : {}" , isInterfaceMirror);
						String attributeMirror = busWSToTreatMirror.getSelectData(attributeSelect);
						_logger.trace("mirrorAttribute is : {}" , attributeMirror);
						boolean isConfiguredMirror = ChangeActionUtil.checkIfConfiguredFromSelectables(ctx, busWSToTreatMirror);
						_logger.trace("mirrorIsConfigured is {}" , isConfiguredMirror);
						BusinessObject busObjectToTreatMirror = new BusinessObject(mirrorId);
						AttributeList attrListMirror = new AttributeList();
						if (kindOfMirror != null && kindOfMirror.equals("TRUE") && (oldAttributeMirror == null || !oldAttributeMirror.equalsIgnoreCase("TRUE"))) {
							attrType.open(ctx);
							Attribute attr = new Attribute(attrType, "TRUE");
							attrListMirror.add(attr);
						}
						if (kindOfPartMirror != null && kindOfPartMirror.equals("TRUE")
								&& (oldPartAttributeMirror == null || !oldPartAttributeMirror.equalsIgnoreCase("TRUE"))) {
							attrTypeCCPart.open(ctx);
							Attribute attr = new Attribute(attrTypeCCPart, "True");
							attrListMirror.add(attr);
						}
						if (isInterfaceMirror == null || isInterfaceMirror.equalsIgnoreCase("FALSE")) {
							busObjectToTreatMirror.addBusinessInterface(ctx, new BusinessInterface(
									"Change Control", new Vault("")));
						}
						// Configured state passes down: if the mirror or its element is
						// configured, or the action is complete, the mirror's Change Id is
						// cleared.
						if (isConfiguredMirror || isConfigured || completedChangeActionIds.contains(caId)) {
							if (attributeMirror == null || !attributeMirror.equals("")) {
								attrTypeCA.open(ctx);
								Attribute attr = new Attribute(attrTypeCA, "");
								attrListMirror.add(attr);
							}
						} else {
							if (attributeMirror == null || attributeMirror.isEmpty() || !attributeMirror.equals(caId)) {
								attrTypeCA.open(ctx);
								Attribute attr = new Attribute(attrTypeCA, caId);
								attrListMirror.add(attr);
							} 
						}
						if (!attrListMirror.isEmpty()) {
							busObjectToTreatMirror.setAttributeValues(ctx, attrListMirror);
						}
						busObjectToTreatMirror.update(ctx);
						// The mirror's group members are written as well, unless the group is
						// missing or is a singleton, which holds only the mirror already written
						// above.
						List completionRequestedMirror = completionRequestedMap.get(o);

						if (completionRequestedMirror == null || completionRequestedMirror.size() == 1) {
							continue;
						}
						for (Object mirrorElement : completionRequestedMirror) {
							String elementId2 = (String) mirrorElement;
							BusinessObjectWithSelect busWSToTreat2 = (BusinessObjectWithSelect) busObjectsMap
									.get(elementId2);
							if (busWSToTreat2 == null) {
								continue;
							}
							String oldAttribute2 = busWSToTreat2.getSelectData(attributeVCPartSelect);
							_logger.trace("mirrorCompletionElementOldAttribute is : {}" , oldAttribute2);
							String oldPartAttribute2 = busWSToTreat2.getSelectData(attributeCCPartSelect);
							_logger.trace("mirrorCompletionElementOldPartAttribute is : {}" , oldPartAttribute2);
							String kindOf2 = busWSToTreat2.getSelectData(isKindOfPLMRefSelect);
							_logger.trace("mirrorCompletionElementKindOf is : {}" , kindOf2);
							String kindOfPart2 = busWSToTreat2.getSelectData(isKindOfPartSelect);
							_logger.trace("mirrorCompletionElementKindOfPart is : {}" , kindOfPart2);
							String isInterface2 = busWSToTreat2.getSelectData(isInterfaceSelect);
							_logger.trace("mirrorCompletionElementIsInterface is : {}" , isInterface2);
							String attribute2 = busWSToTreat2.getSelectData(attributeSelect);
							_logger.trace("mirrorCompletionElementAttribute is : {}" , attribute2);
							boolean isConfigured2 = ChangeActionUtil.checkIfConfiguredFromSelectables(ctx, busWSToTreat2);
							_logger.trace("mirrorCompletionElementIsConfigured is {}" , isConfigured2);
							BusinessObject busObjectToTreat2 = new BusinessObject(elementId2);
							AttributeList attrList2 = new AttributeList();
							if (kindOf2 != null && kindOf2.equals("TRUE") && (oldAttribute2 == null || !oldAttribute2.equalsIgnoreCase("TRUE"))) {
								attrType.open(ctx);
								Attribute attr = new Attribute(attrType, "TRUE");
								attrList2.add(attr);
							}
							if (kindOfPart2 != null && kindOfPart2.equals("TRUE")
									&& (oldPartAttribute2 == null || !oldPartAttribute2.equalsIgnoreCase("TRUE"))) {
								attrTypeCCPart.open(ctx);
								Attribute attr = new Attribute(attrTypeCCPart, "True");
								attrList2.add(attr);
							}
							if (isInterface2 == null || isInterface2.equalsIgnoreCase("FALSE")) {
								busObjectToTreat2.addBusinessInterface(ctx, new BusinessInterface(
										"Change Control", new Vault("")));
							}
							// A group member clears Change Id if it, the mirror or the element is
							// configured, or if the action is complete; otherwise it takes caId.
							if (isConfigured2 || isConfiguredMirror || isConfigured || completedChangeActionIds.contains(caId)) {
								if (attribute2 == null || !attribute2.equals("")) {
									attrTypeCA.open(ctx);
									Attribute attr = new Attribute(attrTypeCA, "");
									attrList2.add(attr);
								}
							} else {
								if (attribute2 == null || attribute2.isEmpty() || !attribute2.equals(caId)) {
									attrTypeCA.open(ctx);
									Attribute attr = new Attribute(attrTypeCA, caId);
									attrList2.add(attr);
								} 
							}
							if (!attrList2.isEmpty()) {
								busObjectToTreat2.setAttributeValues(ctx, attrList2);
							}
							busObjectToTreat2.update(ctx);

						}
					}
					
				}
			}
			// Candidates that were not promoted, along with their mirrors and mirror group
			// members, get the interface and flags but end with an empty Change Id; a value
			// already empty is not rewritten.
			for (Map.Entry<String, String> entry : objectsToInvestigateCCToCA.entrySet()) {
				String elementId = entry.getKey();
				BusinessObjectWithSelect busWSToTreat = (BusinessObjectWithSelect) busObjectsMap.get(elementId);
				if (busWSToTreat == null) {
					continue;
				}
				String oldAttribute = busWSToTreat.getSelectData(attributeVCPartSelect);
				_logger.trace("oldAttribute is : {}" , oldAttribute);
				String oldPartAttribute = busWSToTreat.getSelectData(attributeCCPartSelect);
				_logger.trace("oldPartAttribute is : {}" ,oldPartAttribute);
				String kindOf = busWSToTreat.getSelectData(isKindOfPLMRefSelect);
				_logger.trace("kindOf is : {}" , kindOf);
				String kindOfPart = busWSToTreat.getSelectData(isKindOfPartSelect);
				_logger.trace("kindOfPart is : {}" ,kindOfPart);
				String isInterface = busWSToTreat.getSelectData(isInterfaceSelect);
				_logger.trace("isInterface is : {}" , isInterface);
				String attribute = busWSToTreat.getSelectData(attributeSelect);
				_logger.trace("attribute is : {}" , attribute);
				boolean isConfigured = ChangeActionUtil.checkIfConfiguredFromSelectables(ctx, busWSToTreat);
				_logger.trace("isConfigured is {}" , isConfigured);
				BusinessObject busObjectToTreat = new BusinessObject(elementId);
				AttributeList attrList = new AttributeList();
				AttributeType attrType = new AttributeType("PLMReference.V_AuthorityControl");
				AttributeType attrTypeCCPart = new AttributeType("Change Controlled");
				AttributeType attrTypeCA = new AttributeType("Change Id");
				if (kindOf != null && kindOf.equals("TRUE") && (oldAttribute == null || !oldAttribute.equalsIgnoreCase("TRUE"))) {
					attrType.open(ctx);
					Attribute attr = new Attribute(attrType, "TRUE");
					attrList.add(attr);
				}
				if (kindOfPart != null && kindOfPart.equals("TRUE")
						&& (oldPartAttribute == null || !oldPartAttribute.equalsIgnoreCase("TRUE"))) {
					attrTypeCCPart.open(ctx);
					Attribute attr = new Attribute(attrTypeCCPart, "True");
					attrList.add(attr);
				}
				if (isInterface == null || isInterface.equalsIgnoreCase("FALSE")) {
					busObjectToTreat.addBusinessInterface(ctx, new BusinessInterface(
							"Change Control", new Vault("")));
				}
				// The Change Id is emptied here because the candidate's action impacts neither the
				// element, its group nor its mirrors, as tested in the investigation loop.
				if (attribute == null || !attribute.equals("")) {
					attrTypeCA.open(ctx);
					Attribute attr = new Attribute(attrTypeCA, "");
					attrList.add(attr);
				}
				if (!attrList.isEmpty()) {
					busObjectToTreat.setAttributeValues(ctx, attrList);
				}
				busObjectToTreat.update(ctx);
				// Mirrors are handled as in the claimed loop, except that Change Id is emptied
				// here too, whatever the configured state.
				List mirrorIds = mirrorIdsMap.get(elementId);
				if(mirrorIds!=null && !mirrorIds.isEmpty())
				{
					for (Object o : mirrorIds) {
						String mirrorId = (String) o;
						BusinessObjectWithSelect busWSToTreatMirror = (BusinessObjectWithSelect) busObjectsMap.get(mirrorId);
						if (busWSToTreatMirror == null) {
							continue;
						}
						String oldAttributeMirror = busWSToTreatMirror.getSelectData(attributeVCPartSelect);
						_logger.trace("mirrorOldAttribute is : {}" , oldAttributeMirror);
						String oldPartAttributeMirror = busWSToTreatMirror.getSelectData(attributeCCPartSelect);
						_logger.trace("mirrorOldPartAttribute is : {}" , oldPartAttributeMirror );
						String kindOfMirror = busWSToTreatMirror.getSelectData(isKindOfPLMRefSelect);
						_logger.trace("mirrorKindOf is : {}" , kindOfMirror);
						String kindOfPartMirror = busWSToTreatMirror.getSelectData(isKindOfPartSelect);
						_logger.trace("mirrorKindOfPart is : {}" , kindOfPartMirror);
						String isInterfaceMirror = busWSToTreatMirror.getSelectData(isInterfaceSelect);
						_logger.trace("mirrorIsInterface is : {}" , isInterfaceMirror);
						String attributeMirror = busWSToTreatMirror.getSelectData(attributeSelect);
						_logger.trace("mirrorAttribute is : {}" , attributeMirror);
						boolean isConfiguredMirror = ChangeActionUtil.checkIfConfiguredFromSelectables(ctx, busWSToTreatMirror);
						_logger.trace("mirrorIsConfigured is {}" , isConfiguredMirror);
						BusinessObject busObjectToTreatMirror = new BusinessObject(mirrorId);
						AttributeList attrListMirror = new AttributeList();
						if (kindOfMirror != null && kindOfMirror.equals("TRUE") && (oldAttributeMirror == null || !oldAttributeMirror.equalsIgnoreCase("TRUE"))) {
							attrType.open(ctx);
							Attribute attr = new Attribute(attrType, "TRUE");
							attrListMirror.add(attr);
						}
						if (kindOfPartMirror != null && kindOfPartMirror.equals("TRUE")
								&& (oldPartAttributeMirror == null || !oldPartAttributeMirror.equalsIgnoreCase("TRUE"))) {
							attrTypeCCPart.open(ctx);
							Attribute attr = new Attribute(attrTypeCCPart, "True");
							attrListMirror.add(attr);
						}
						if (isInterfaceMirror == null || isInterfaceMirror.equalsIgnoreCase("FALSE")) {
							busObjectToTreatMirror.addBusinessInterface(ctx, new BusinessInterface(
									"Change Control", new Vault("")));
						}
						if (attributeMirror == null || !attributeMirror.equals("")) {
							attrTypeCA.open(ctx);
							Attribute attr = new Attribute(attrTypeCA, "");
							attrListMirror.add(attr);
						}
						if (!attrListMirror.isEmpty()) {
							busObjectToTreatMirror.setAttributeValues(ctx, attrListMirror);
						}
						busObjectToTreatMirror.update(ctx);
						List completionRequestedMirror = completionRequestedMap.get(o);

						if (completionRequestedMirror == null || completionRequestedMirror.size() == 1) {
							continue;
						}
						for (Object mirrorElement : completionRequestedMirror) {
							String elementId2 = (String) mirrorElement;
							BusinessObjectWithSelect busWSToTreat2 = (BusinessObjectWithSelect) busObjectsMap
									.get(elementId2);
							if (busWSToTreat2 == null) {
								continue;
							}
							String oldAttribute2 = busWSToTreat2.getSelectData(attributeVCPartSelect);
							_logger.trace("mirrorCompletionElementOldAttribute is : {}" , oldAttribute2);
							String oldPartAttribute2 = busWSToTreat2.getSelectData(attributeCCPartSelect);
							_logger.trace("mirrorCompletionElementOldPartAttribute is : {}" , oldPartAttribute2);
							String kindOf2 = busWSToTreat2.getSelectData(isKindOfPLMRefSelect);
							_logger.trace("mirrorCompletionElementKindOf is : {}" , kindOf2);
							String kindOfPart2 = busWSToTreat2.getSelectData(isKindOfPartSelect);
							_logger.trace("mirrorCompletionElementKindOfPart is : {}" , kindOfPart2);
							String isInterface2 = busWSToTreat2.getSelectData(isInterfaceSelect);
							_logger.trace("mirrorCompletionElementIsInterface is : {}" , isInterface2);
							String attribute2 = busWSToTreat2.getSelectData(attributeSelect);
							_logger.trace("mirrorCompletionElementAttribute is : {}" , attribute2);
							boolean isConfigured2 = ChangeActionUtil.checkIfConfiguredFromSelectables(ctx, busWSToTreat2);
							_logger.trace("mirrorCompletionElementIsConfigured is {}" , isConfigured2);
							BusinessObject busObjectToTreat2 = new BusinessObject(elementId2);
							AttributeList attrList2 = new AttributeList();
							if (kindOf2 != null && kindOf2.equals("TRUE") && (oldAttribute2 == null || !oldAttribute2.equalsIgnoreCase("TRUE"))) {
								attrType.open(ctx);
								Attribute attr = new Attribute(attrType, "TRUE");
								attrList2.add(attr);
							}
							if (kindOfPart2 != null && kindOfPart2.equals("TRUE")
									&& (oldPartAttribute2 == null || !oldPartAttribute2.equalsIgnoreCase("TRUE"))) {
								attrTypeCCPart.open(ctx);
								Attribute attr = new Attribute(attrTypeCCPart, "True");
								attrList2.add(attr);
							}
							if (isInterface2 == null || isInterface2.equalsIgnoreCase("FALSE")) {
								busObjectToTreat2.addBusinessInterface(ctx, new BusinessInterface(
										"Change Control", new Vault("")));
							}
							if (attribute2 == null || !attribute2.equals("")) {
								attrTypeCA.open(ctx);
								Attribute attr = new Attribute(attrTypeCA, "");
								attrList2.add(attr);
							}
							if (!attrList2.isEmpty()) {
								busObjectToTreat2.setAttributeValues(ctx, attrList2);
							}
							busObjectToTreat2.update(ctx);

						}
					}
					
				}
			}
			
			// Commits every interface and attribute write of the third phase in one step; an
			// exception before this point skips the commit and is rethrown.
			ctx.commit();

		} catch (Exception e) {
			// The stack trace is printed and the error rethrown, so the caller receives the
			// exception and no return code.
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Pops the context pushed at the start, on normal exit, early return and error.
			restoreUser(ctx);
		}
		// Skipped by the early return for a stamp with no changes, so that path logs no exit time.
		_logger.trace("Exit Time in the trigger FT JPO : {}" , System.currentTimeMillis());
		return 0;
	}
	
	/**
	 * Trigger that does nothing
	 * @param ctx - context
	 * @param args - trigger arguments
	 * @return 0
	 * @throws Exception
	 */
	public int ChangeLogCreationActionTransaction2(Context ctx, String[] args) throws Exception
	{
		
		// Returns 0 without reading ctx or args.
		return 0;
		
	}
	
	/**
	 * Pushes a context with null user, password and vault onto ctx; each call must be matched by
	 * restoreUser.
	 */
	private void goSuperUser(Context ctx) throws MatrixException {

		ContextUtil.pushContext(ctx, null, null, null);
	}

	/**
	 * Pops the most recently pushed context from ctx, undoing the push made by goSuperUser.
	 */
	private void restoreUser(Context ctx) throws MatrixException {
		// pop the context
		ContextUtil.popContext(ctx);

	}

}
