/*
 * Trigger entry points for change actions. Each method except the constructor takes the platform
 * Context and a String[] of trigger arguments, where args[0] is usually a change action or object
 * id. Most methods load the change action through ChangeActionServices, hand the real check or
 * update to the change-action library, and return an int. Refusing checks post a localized message
 * with the MQL notice command and return 1, except checkRealizedFrozenOrApproved, which throws
 * instead. The only shared state is a static logger, so the methods do not depend on each other or
 * on call order. Three methods walk flowdown links the same way: fetch the links for the change
 * action's physical id, then load the change action each link points to.
 */
import com.dassault_systemes.enovia.changeaction.impl.ChangeAction;
import com.dassault_systemes.enovia.changeaction.impl.ChangeActionUtil;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionMirrorObjectNotAssociatedException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectDoesNotExistException;
import com.dassault_systemes.enovia.changeaction.impl.exceptions.ChangeActionObjectNotFrozenException;
import com.dassault_systemes.enovia.changeaction.interfaces.IChangeActionFlowdownServices;
import com.dassault_systemes.enovia.changeaction.interfaces.IProposedChanges;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionChecks;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionFlowdownServices;
import com.dassault_systemes.enovia.changeaction.servicesimpl.ChangeActionServices;
import com.dassault_systemes.enovia.changedependencies.factory.ChangeDependenciesFactory;
import com.dassault_systemes.enovia.changedependencies.interfaces.IChangeDependencyLink;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnifiedChangeActionECMTriggers_mxJPO
{
	/**
	 * The logger is created for ChangeAction.class rather than this class, so these traces appear
	 * under that logger's category.
	 */
	protected final static XLogger					_log						= XLoggerFactory
			.getXLogger(ChangeAction.class);
	
	/**
	 * Public no-argument constructor with no state to set up.
	 */
	public UnifiedChangeActionECMTriggers_mxJPO() {
	}
	
	
	/**
	 * Returns 0 when the proposed and realized items pass the frozen check; every refusal is
	 * raised as an exception rather than a return of 1.
	 */
	public int checkRealizedFrozenOrApproved(Context context, String[] args)throws Exception
	{
		_log.trace("checkRealizedFrozenOrApproved start: {}",args[0] );
		// The lookup sits outside the try, so a failure here skips the handlers below and
		// propagates unchanged.
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		try 
		{
			ChangeActionChecks.checkProposedRealizedFrozen(context, changeAction);
		} 
		catch (ChangeActionObjectDoesNotExistException e) 
		{
			// Object missing or not accessible: posts one generic localized notice and throws with
			// the same text.
			_log.catching(e);
			String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.ObjectNotAccesible");
			MqlUtil.mqlCommand(context, "notice $1", message);
			throw new Exception(message);
		}
		catch (ChangeActionObjectNotFrozenException e) 
		{
			_log.catching(e);
			// The message packs two sections around "#": comma-separated object ids first, then
			// comma-separated relationship entries. For "o1,o2#x:r9,bad" the loops below add
			// object notices for o1 and o2, one relationship notice for r9, and one generic line
			// for "bad", each ending with a newline.
			String[] errors = e.getMessage().split("#");
			String concatenatedNoticeMessage = "";
			String errorInstances = null;
			String errorRelationships = null;
			String objectIdsSection = errors[0];
			// Without a "#" only the object section exists and relationship handling is skipped.
			if(errors.length > 1){
				errorRelationships = errors[1];
			}
			if(objectIdsSection!=null && ! objectIdsSection.isEmpty()){
				errorInstances = objectIdsSection;
				String[] objectIds = errorInstances.split(",");
				for(int t = 0 ; t < objectIds.length ; t++){
					concatenatedNoticeMessage = concatenatedNoticeMessage + ChangeActionServices.getFormattedNoticeFromObjectId(
							context,objectIds[t],"emxEnterpriseChangeMgtStringResource",
							"UnifiedChangeMgt.Notice.ProposedRealizedNotInFrozenStateDetailed") + "\n";
				}
			}
			if(errorRelationships!=null && ! errorRelationships.isEmpty()){
				String[] relationshipIds = errorRelationships.split(",");
				for(int t = 0 ; t < relationshipIds.length ; t++){
					// An entry without ":" carries no usable relationship id, so only a generic
					// line is added for it.
					if(!relationshipIds[t].contains(":")){
						concatenatedNoticeMessage = concatenatedNoticeMessage + "At least one instance is not frozen \n";
					}
					else{
						// The text after the first colon is taken as the relationship id; anything
						// after a second colon is ignored.
						String[] rel = relationshipIds[t].split(":");
						concatenatedNoticeMessage = concatenatedNoticeMessage + ChangeActionServices.getFormattedNoticeFromRelId(
								context,rel[1],"emxEnterpriseChangeMgtStringResource",
								"UnifiedChangeMgt.Notice.ProposedRealizedRelNotInFrozenStateDetailed") + "\n";
					}
				}
			}
			// The same concatenated text is shown as the notice and carried by the thrown
			// exception. That exception is not caught by the later catch clauses of this try.
			MqlUtil.mqlCommand(context, "notice $1", concatenatedNoticeMessage);
			throw new Exception(concatenatedNoticeMessage);
		}
		catch(ChangeActionMirrorObjectNotAssociatedException mirrorException)
		{
			_log.catching(mirrorException);
			String mirrorMessage = mirrorException.getMessage();
			// Here the whole message is a comma-separated list of object ids, and each one gets
			// its own formatted line.
			String[] errors = mirrorMessage.split(",");
			String concatenatedNoticeMessage = "";
			for(int t = 0 ; t < errors.length ; t++){
				concatenatedNoticeMessage = concatenatedNoticeMessage + 
						ChangeActionServices.getFormattedNoticeFromObjectId(
						context,errors[t],"emxEnterpriseChangeMgtStringResource",
						"UnifiedChangeMgt.Notice.MirrorObjectNotAssociatedDetailed") + "\n";
			}
			MqlUtil.mqlCommand(context, "notice $1", concatenatedNoticeMessage);
			throw new Exception(concatenatedNoticeMessage);
		}
		catch (Exception e) 
		{
			// Any other failure is logged and rethrown as is, with no notice.
			_log.catching(e);
			throw e;
		}
		
		_log.trace("checkRealizedFrozenOrApproved end");
		return 0;
	}
	
	/**
	 * Passes through the library's int result, so the pass or fail code comes from
	 * checkChangeActionHasReviewerOrRouteTemplate.
	 */
	public int checkForReviewersOrRouteTemplate(Context context, String[] args)throws Exception
	{
		_log.trace("checkForReviewersOrRouteTemplate start: {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		int ret = ChangeActionChecks.checkChangeActionHasReviewerOrRouteTemplate(context, changeAction);
		_log.trace("checkForReviewersOrRouteTemplate end {}",ret);
		return ret; 
	}
	

	/**
	 * Passes through the library's result unchanged. Any notice comes from ChangeActionChecks, not
	 * from this method.
	 */
	public int checkCoStatusOrStandaloneInWork(Context context, String[] args) throws Exception
	{
		_log.trace("checkCoStatusOrStandaloneInWork start: {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		int ret = ChangeActionChecks.checkCoStatusOrStandaloneInWork(context, changeAction);
		_log.trace("checkCoStatusOrStandaloneInWork end: {}", ret);
		return ret; 
	}

	/**
	 * Accepts the change action when it has at least one proposed item, or failing that at least
	 * one realized item not counted as transferred. A null list counts as empty.
	 */
	public int checkAtLeastOneRealizedOrProposed(Context context, String[] args) throws Exception
	{
		_log.trace("entering checkAtLeastOneRealizedOrProposed with input {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		// Proposed items are checked first, so the realized query runs only when there are none.
		List proposed = changeAction.getProposed(context);
		if((proposed != null) && (proposed.size() > 0))
		{
			return 0;
		}
		List realized = changeAction.getRealizedWithoutTransferred(context);
		if((realized != null) && (realized.size() > 0))
		{
			return 0;
		}
		String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
				context.getLocale(),"UnifiedChangeMgt.Notice.AtLeastOneProposedOrRealizedNeeded");
		MqlUtil.mqlCommand(context, "notice $1", message);
		return 1;
	}

	/**
	 * Builds routes from the route template and reviewers with the "Approval" label. Any failure
	 * propagates as an exception; otherwise the result is 0.
	 */
	public int createAndStartRouteFromTemplateOrReviewers(Context context, String[] args) throws Exception
	{
		_log.trace("createAndStartRouteFromTemplateOrReviewers start: {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		changeAction.createRoutesFromTemplateAndReviewers(context, "Approval");
		_log.trace("createAndStartRouteFromTemplateOrReviewers end");
		return 0;
	}

	/**
	 * Stops the route connected to the change action when it is demoted; always returns 0 unless
	 * the call throws.
	 */
	public int stopRouteAtCADemote(Context context, String[] args) throws Exception
	{
		_log.trace("stopRouteAtCADemote start: {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		changeAction.stopRouteConnectedToCA(context);
		_log.trace("stopRouteAtCADemote end");
		return 0;
	}

	/**
	 * Only informs: when some route is not approved it posts a notice, but the result is 0 either
	 * way. args[3] is the message key and args[4] is the resource bundle name.
	 */
	public int checkAllRoutesAreCompleted(Context context, String[] args) throws Exception
	{
		_log.trace("checkAllRoutesAreCompleted start: {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		boolean ret = ChangeActionChecks.checkChangeActionHasAllRoutesApproved(context, changeAction);
		_log.trace("ret : {}", ret);
		if(!ret){
			String messageKey = args[3]; 
			_log.trace("messageKey : {}", messageKey);
			String propertyKey = args[4]; 
			_log.trace("propertyKey : {}", propertyKey);
			String message = EnoviaResourceBundle.getProperty(context,propertyKey,context.getLocale(),messageKey);
			MqlUtil.mqlCommand(context, "notice $1", message);
		}
		_log.trace("checkAllRoutesAreCompleted end");
		return 0; 
	}


	/**
	 * Argument layout: args[0] change action id, args[1] subject key, args[2] message key, args[3]
	 * resource bundle name. The trace labels below reuse names from other methods.
	 */
	public int checkForLastCA(Context context, String[] args) throws Exception
	{
		_log.trace("checkAllRoutesAreCompleted start");
		String  changeActionId = args[0];
		_log.trace("changeActionId : {}", changeActionId);
		String  propertyForSubject = args[1];
		_log.trace("subjectKey : {}", propertyForSubject);
		String  propertyForMessage = args[2];
		_log.trace("messageKey : {}", propertyForMessage);
		String  propertyInEnterpriseChangeMgtFile = args[3];
		_log.trace("propertyKey : {}", propertyInEnterpriseChangeMgtFile);
		ChangeActionServices changeServices = new ChangeActionServices();
		// All the work, including any promotion of a parent, happens in this service call; the
		// trigger returns 0 whenever it does not throw.
		changeServices.checkIfChangeObjectIsLastChildAndPromoteFatherIfAny(context,
				changeActionId,propertyForSubject ,propertyForMessage, propertyInEnterpriseChangeMgtFile);
		_log.trace("checkAllRoutesAreCompleted end");
		return 0;
	}
	
	
	/**
	 * Passes through the library's int result for the Change Order status or standalone Approved
	 * check.
	 */
	public int checkCoStatusOrStandaloneApproved(Context context, String[] args) throws Exception
	{
		_log.trace("checkCoStatusOrStandaloneApproved start {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		int ret = ChangeActionChecks.checkCoStatusOrStandaloneApproved(context, changeAction);
		_log.trace("checkCoStatusOrStandaloneApproved end {}", ret);
		return ret;
	}
	
	/**
	 * Returns 1 when the reviewers and baseline check fails. No notice is posted here, so any
	 * message must come from checkReviewersAndBaseline.
	 */
	public int checkReviewersAndBaseline(Context context, String[] args) throws Exception
	{
		_log.trace("checkReviewersAndBaseline start {}", args[0]);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, args[0]);
		boolean ret = changeAction.checkReviewersAndBaseline(context);
		if(!ret)
		{
			return 1;
		}
		_log.trace("checkReviewersAndBaseline end");
		return 0;
	}
	
	/**
	 * Does nothing and returns 0 unless the environment variable ECM_ActivateConsumptionCheck is
	 * exactly "Yes" (case sensitive). When enabled, three checks run in order and the first
	 * failure returns 1 with its own notice: unconsumed placeholders, a deprecated Flowdown
	 * proposed change, then a pending flowdown status with a linked change action.
	 */
	public int checkPlaceholdersStatusAndConsumption(Context context, String[] args) throws Exception
	{
		_log.trace("checkPlaceholdersStatusAndConsumption start {}", args[0]);
		String activateConsumptionCheck = System.getenv("ECM_ActivateConsumptionCheck");
		if(activateConsumptionCheck != null && activateConsumptionCheck.equals("Yes"))
		{
			ChangeAction ca = ChangeActionServices.getChangeAction(context, args[0]);
			List placeholdersLeft = ca.getUnconsumedPlaceholders(context);
			if(!placeholdersLeft.isEmpty())
			{
				_log.trace("unconsumedPlaceholders : {}", placeholdersLeft);
				String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
						context.getLocale(),"UnifiedChangeMgt.Notice.UnconsumedPlaceholder");
				MqlUtil.mqlCommand(context, "notice $1", message);
				return 1;
			}
			List<IProposedChanges> proposedChanges = ca.getProposed(context);
			for (IProposedChanges pc : proposedChanges)
			{
				// Only proposed changes whose operation is named "Flowdown" have their status
				// checked; a status of exactly "Deprecated" refuses promotion.
				if(pc.getProposedOperation(context).getOperationName().equals("Flowdown"))
				{
					String status = pc.getStatus(context);
					_log.trace("Status : {}", status);
					if(status.equals("Deprecated"))
					{
						String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
								context.getLocale(),"UnifiedChangeMgt.Notice.DeprecatedPlaceholder");
						MqlUtil.mqlCommand(context, "notice $1", message);
						return 1;
					}
				}
			}


			// Flowdown links are looked up with this change action's physical id. Each link's
			// target id is loaded so its flowdown status can be compared against this change
			// action.
			List flowdownLinks = ChangeDependenciesFactory.getChangeDependenciesServices()
					.retrieveFlowdownWhereInputIsDownstream(context, ca.getChangeActionPhysicalId());
			List<ChangeAction> linkedFlowdownCAs = new ArrayList<ChangeAction>();

			for (ListIterator it = flowdownLinks.listIterator(); it.hasNext();) {
				IChangeDependencyLink link = (IChangeDependencyLink) it.next();
				ChangeAction linkTo = ChangeActionServices.getChangeAction(context, link.getLinkToId());
				linkedFlowdownCAs.add(linkTo);
			}

			ChangeActionFlowdownServices flowdownServices = new ChangeActionFlowdownServices();
			for(ChangeAction linkedCA : linkedFlowdownCAs)
			{
				IChangeActionFlowdownServices.FlowdownStatus status = flowdownServices.getFlowdownStatus(context, linkedCA, ca);
				// Only PENDING refuses; any other status value lets the loop continue to the next
				// linked change action.
				if(status  == IChangeActionFlowdownServices.FlowdownStatus.PENDING)
				{
					String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
							context.getLocale(),"UnifiedChangeMgt.Notice.PromotionRefusedPendingElements");
					MqlUtil.mqlCommand(context, "notice $1", message);
					return 1;
				}
			}
			
		}
		return 0;
	}


	/**
	 * Refuses when the change action is on hold. Otherwise, while it is still before In Work, it
	 * refuses when a Change Request is connected but no Change Order is. Returns 0 in all other
	 * cases.
	 */
	public int checkIfCaIsOnHold(Context context, String[] args) throws Exception
	{
		_log.trace("checkIfCaIsOnHold start {}", args[0]);
		ChangeAction ca = ChangeActionServices.getChangeAction(context, args[0]);
		if(ca.isOnHold(context))
		{
			_log.trace("Ca is on Hold");
			String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.CaOnHold");
			MqlUtil.mqlCommand(context, "notice $1", message);
			return 1;
		}
		else if(ca.isBeforeInWork(context))
		{
			_log.trace("Ca is Prepare");
			BusinessObject boCr = ca.getConnectedChangeRequest(context);
			BusinessObject boCo = ca.getConnectedChangeOrder(context);
			// A change action with neither a request nor an order, or with an order, passes this
			// branch.
			if((boCr != null) && (boCo== null))
			{
				_log.trace("Ca is CR only");
				String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
						context.getLocale(),"UnifiedChangeMgt.Notice.CaCrOnly");
				MqlUtil.mqlCommand(context, "notice $1", message);
				return 1;
			}
		}
		
		_log.trace("checkIfCaIsOnHold end");
		return 0;
	}
	
	// Trigger notifyOtherOwnerThatDependencyIsDemoted
		public int notifyOtherOwnerThatDependencyIsDemoted(Context context, String[] args) throws Exception
		{
			// args[0] is the object id and args[1] the state it is leaving; the service decides
			// who is mailed.
			_log.trace("notifyOtherOwnerThatDependencyIsDemoted start objectid : {}, fromState : {}", args[0],args[1]);
			ChangeActionServices.sendMailRelatedToDependencies(context, args[0], args[1]);
			_log.trace("notifyOtherOwnerThatDependencyIsDemoted end");
			return 0;
		}
		
		
		// Trigger on promote that checks dependency and co-dependency
		public int checkDependenciesAndCoDependencies(Context context, String[] args) throws Exception
		{
			_log.trace("checkDependenciesAndCoDependencies start objectId : {}, nextState : {}", args[0],args[1]);
			// The service returns true when promotion to args[1] is valid, and true maps to 0.
			boolean isCheckValid = ChangeActionServices.checkDependenciesAndCoDependenciesForPromote(context, args[0], args[1]);
			_log.trace("isCheckValid {}", isCheckValid);
			return isCheckValid?0:1;
		}
		
		
		// check if upstream ChangeActionAre promoted before the downstream one
		public int checkUpstreamDownstreamChangeActions(Context context, String[] args) throws Exception
		{
			_log.trace("checkUpstreamDownstreamChangeActions start {}", args[0]);
			// Each change action a flowdown link points to must be ahead of, and not cancelled
			// relative to, args[0]'s current stage before args[0] can advance.
			ChangeAction caDownstream = ChangeActionServices.getChangeAction(context, args[0]);

			List flowdownLinks = ChangeDependenciesFactory.getChangeDependenciesServices()
					.retrieveFlowdownWhereInputIsDownstream(context, caDownstream.getChangeActionPhysicalId());
			List<ChangeAction> linkedFlowdownCAs = new ArrayList<ChangeAction>();

			for (ListIterator it = flowdownLinks.listIterator(); it.hasNext();) {
				IChangeDependencyLink link = (IChangeDependencyLink) it.next();
				ChangeAction linkTo = ChangeActionServices.getChangeAction(context, link.getLinkToId());
				linkedFlowdownCAs.add(linkTo);
			}
			
			// The message is loaded once up front because all three branches use the same text.
			String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.UpstreamCAShouldBePromotedBeforeAndNotCancelled");
			// The else-if chain applies only the first test that holds, and each branch compares
			// linked change actions at the same stage. Example: if args[0] is before In Work, any
			// linked change action still before In Work or cancelled refuses. When args[0] is past
			// all three stages, no linked change action is checked.
			if(caDownstream.isBeforeInWork(context))
			{
				for(ChangeAction ca : linkedFlowdownCAs)
				{
					if(ca.isBeforeInWork(context) || ca.isCancelled(context))
					{
						MqlUtil.mqlCommand(context, "notice $1", message);
						return 1;
					}
				}
			}
			else if(caDownstream.isBeforeApproval(context))
			{
				for(ChangeAction ca : linkedFlowdownCAs)
				{
					if(ca.isBeforeApproval(context) || ca.isCancelled(context))
					{
						MqlUtil.mqlCommand(context, "notice $1", message);
						return 1;
					}
				}
			}
			else if(caDownstream.isBeforeApproved(context))
			{
				for(ChangeAction ca : linkedFlowdownCAs)
				{
					if(ca.isBeforeApproved(context) || ca.isCancelled(context))
					{
						MqlUtil.mqlCommand(context, "notice $1", message);
						return 1;
					}
				}
			}

			_log.trace("checkUpstreamDownstreamChangeActions end");

			return 0;
		}
		
	
	
	/**
	 * This trigger calls the service in charge of sending notifications to the owner, contributors,
	 * reviewers, followers and co-owners of a change action
	 * @param context
	 * @param args change action id, subject key, message key, property key, then the flags
	 *             toOwner, toContributor, toReviewer, toFollower and toCoOwner ("1" to notify)
	 * @return 0
	 * @throws Exception
	 */
	public int notificationTrigger(Context context, String[] args) throws Exception
	{
		_log.trace("notificationTrigger start");
		// The method needs at least nine arguments; a shorter array fails with an index exception
		// before any notification is sent.
		String  changeActionId = args[0];
		_log.trace("changeActionId is {}",changeActionId);
		String  subjectKey = args[1];
		_log.trace("subjectKey is {}", subjectKey);
		String  messageKey = args[2];
		_log.trace("messageKey is {}",messageKey);
		String  propertyKey = args[3];
		_log.trace("propertyKey is {}",propertyKey);
		String  toOwner = args[4];
		_log.trace("toOwner is {}",toOwner);
		String  toContributor = args[5];
		_log.trace("toContributor is {}",toContributor);
		String  toReviewer = args[6];
		_log.trace("toReviewer is {}",toReviewer);
		String  toFollower = args[7];
		_log.trace("toFollower is {}",toFollower);
		String  toCoOwner = args[8];
		_log.trace("toCoOwner is {}",toCoOwner);

		boolean notifyOwner = false;
		// Only the exact string "1" turns a flag on; null, "true" or "0" all leave it off.
		if((toOwner != null) && toOwner.equals("1"))
		{
			notifyOwner = true;
		}
		boolean notifyContributors = false;
		if((toContributor != null) && toContributor.equals("1"))
		{
			notifyContributors = true;
		}
		boolean notifyReviewers = false;
		if((toReviewer != null) && toReviewer.equals("1"))
		{
			notifyReviewers = true;
		}
		boolean notifyFollowers = false;
		if((toFollower != null) && toFollower.equals("1"))
		{
			notifyFollowers = true;
		}
		boolean notifyCoOwner = false;
		if((toCoOwner != null) && toCoOwner.equals("1"))
		{
			notifyCoOwner = true;
		}


		_log.trace("notifyOwner is {}", notifyOwner);
		_log.trace("notifyContributors is {}", notifyContributors);
		_log.trace("notifyReviewers is {}", notifyReviewers);
		_log.trace("notifyFollowers is {}", notifyFollowers);
		_log.trace("notifyCoOwner is {}", notifyCoOwner);
		ChangeAction changeAction = ChangeActionServices.getChangeAction(context, changeActionId);
		// One call sends to every recipient group whose flag is on; the five booleans keep the
		// argument order toOwner through toCoOwner.
		ChangeActionServices.sendNotification(context, changeAction, subjectKey, messageKey, propertyKey, 
				notifyOwner, notifyContributors, notifyReviewers, notifyFollowers, notifyCoOwner);
		_log.trace("notificationTrigger end");
		return 0;
	}
	

	/**
	 * Skips the check and returns 0 when the schema property for policy_ChangeAction resolves to
	 * null or empty. Otherwise args[0] and args[1] are passed to the transition check.
	 */
	public int ReleaseObsoleteChangeActionCheck(Context context, String[] args) throws Exception
	{
		_log.trace("ReleaseObsoleteChangeActionCheck start {} {}", args[0], args[1]);
		String activatePolicyCheck = PropertyUtil.getSchemaProperty(context,"policy_ChangeAction");
		if(activatePolicyCheck == null || activatePolicyCheck.isEmpty() || activatePolicyCheck.equals(""))
		{
			return 0;
		}
		int value = ChangeActionServices.checkObjectTransitionAllowed(context, args[0], args[1]);
		String message;
		// Codes 2 and 1 each post a different notice. Any other non-zero code refuses with no
		// notice, and only 0 maps to a result of 0.
		if(value == 2)
		{
			message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.GenericECMTransitionFailureWorkUnder");
			MqlUtil.mqlCommand(context, "notice $1", message);	
		}
		else if(value == 1)
		{
			message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.GenericECMTransitionFailure");
			MqlUtil.mqlCommand(context, "notice $1", message);
		}
		
		_log.trace("ReleaseObsoleteChangeActionCheck end : {}", value);
		return value==0?0:1;
	}
	
	
	
	/**
	 * Blocks deleting args[0] while any non-cancelled change impacts it, except the change named
	 * in the context's "Change Id" custom data.
	 */
	public int isObjectImpactedByAnyChange(Context context, String[] args) throws Exception
	{
		_log.trace("isObjectImpactedByAnyChange start {}", args[0]);
		String caId = context.getCustomData("Change Id");
		StringList props = new StringList();
		props.add("physicalid");
		BusinessObject boObject = new BusinessObject(args[0]);
		BusinessObjectWithSelect boSelect = boObject.select(context, props);

		// The impact lookup is keyed by physical id, so the given id is converted to one before
		// the query.
		String idToCheck = boSelect.getSelectData("physicalid");
		_log.trace("idToCheck : {}", idToCheck);

		ChangeActionServices caServices = new ChangeActionServices();
		
		List<String> objectsId = new ArrayList<String>();
		objectsId.add(idToCheck);
		Map impactList = caServices.getImpactsFromListObject(context, objectsId);
		// The result maps each physical id to a map from change id to a status string; only the
		// entry for this object is read.
		Map single = (Map)impactList.get(idToCheck);
		Set<Map.Entry> entries = single.entrySet();
		for(Map.Entry entry : entries)
		{
			// Entries with a null or "Cancelled" value never block.
			if((entry.getValue() != null) && (!(((String)entry.getValue())).equals("Cancelled")))
			{

				// With no change id in the context, any remaining entry blocks. Example: entries
				// {ca1: "In Work", ca2: "Cancelled"} pass when the context change id is ca1, but
				// fail when it is empty.
				if((caId == null) || (caId.isEmpty()) || 
						(entry.getKey() == null) || (!((String)entry.getKey()).equals(caId)))
				{
					String message = ChangeActionServices.getFormattedNoticeFromObjectId(
							context,idToCheck,"emxEnterpriseChangeMgtStringResource",
							"UnifiedChangeMgt.Notice.ObjectImpactedByChangeDeleteNotGranted");
					MqlUtil.mqlCommand(context, "notice $1", message);
					_log.error("Error in object deletion: {} ", message);
					return 1;
				}

			}
		}
		_log.trace("isObjectImpactedByAnyChange end");
		return 0;
	}
	
	/**
	 * A change action can be deleted only before In Work and only when it has no realized items.
	 * The state test comes first, so the realized query runs only for early change actions.
	 */
	public int isCaDeletionAllowed(Context context, String[] args) throws Exception
	{

		_log.trace("isCaDeletionAllowed start {}", args[0]);
		ChangeAction caToDelete = ChangeActionServices.getChangeAction(context, args[0]);
		if(!caToDelete.isBeforeInWork(context))
		{
			String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.ChangeDeleteAfterApproval");
			MqlUtil.mqlCommand(context, "notice $1", message);
			return 1;
		}
		List rs = caToDelete.getRealized(context);
		if(rs.size() > 0)
		{
			String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.ChangeDeleteRealized");
			MqlUtil.mqlCommand(context, "notice $1", message);
			return 1;
		}
		_log.trace("isCaDeletionAllowed end");
		return 0;
	}
	
	/**
	 * Refuses every deletion of a realized link unless the environment variable
	 * ECM_ChangeLogParsing is exactly "TRUE".
	 */
	public int isRealizedDeletionAllowed(Context context, String[] args) throws Exception
	{

		_log.trace("isRealizedDeletionAllowed start {}",args[0]);
		String allowChangeLog = System.getenv("ECM_ChangeLogParsing");
		if((allowChangeLog != null) && allowChangeLog.equals("TRUE"))
		{
			return 0;
		}
		else
		{
			String message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
					context.getLocale(),"UnifiedChangeMgt.Notice.ChangeDeleteRealized");
			MqlUtil.mqlCommand(context, "notice $1", message);
			_log.trace("isRealizedDeletionAllowed end ");
			return 1;
		}
		
	}
	

	
	/**
	 * Removes the change-control interface from a copied object. An empty id or a missing select
	 * result returns 0 without changing anything.
	 */
	public int removeChangeControlOnCopy(Context context, String[] args) throws Exception
	{
		_log.trace("removeChangeControlOnCopy start {}", args[0]);
		String idToCheck = args[0];
		if(idToCheck == null || idToCheck.isEmpty())
		{
			_log.trace("removeChangeControlOnCopy end ");
			return 0;
		}
		// Interface and attribute names come from ChangeActionUtil, so these select strings follow
		// the schema names the library resolves.
		String selectInterface = "interface[" + ChangeActionUtil.getInterface_ChangeControl(context) + "]";
		String selectAttribute = "attribute[" + ChangeActionUtil.getAttribute_ChangeId(context) + "]";
		StringList idslist = new StringList();
		idslist.add(selectInterface);
		idslist.add(selectAttribute);
		List bos = BusinessObject.getSelectBusinessObjectData(context, new String[]{idToCheck}, idslist);
		if((bos == null) || (bos.size() == 0) || (bos.get(0) == null))
		{
			_log.trace("removeChangeControlOnCopy end ");
			return 0;
		}
		String isInterface = ((BusinessObjectWithSelect)bos.get(0)).getSelectData(selectInterface);
		_log.trace("isInterface is {}", isInterface);
		String isAttribute = ((BusinessObjectWithSelect)bos.get(0)).getSelectData(selectAttribute);
		_log.trace("isAttribute is {}", isAttribute);
		
		// Only the interface select decides the removal; the attribute value is read and logged
		// but not used.
		if((isInterface != null) && isInterface.equalsIgnoreCase("TRUE"))
				{
					MqlUtil.mqlCommand(context, "modify bus $1 remove interface $2", idToCheck,ChangeActionUtil.getInterface_ChangeControl(context));
				}
			
		
		_log.trace("removeChangeControlOnCopy end ");
		return 0;		
	}


	


	/**
	 * args[0] is the person to check. The refusal message depends on the configured baseline
	 * expression: exactly "Leader", ignoring case, picks the leader text, and any other value
	 * picks the contributor text.
	 */
	public int checkOwnerAndBaseline(Context context, String[] args) throws Exception
	{
		_log.trace("entering checkOwnerAndBaseline with input {}", args[0] );
		if(!ChangeActionUtil.isPersonAllowedToBeOwner(context, args[0]))
		{
			String expression = ChangeActionUtil.getChangeOwnerBaselineExpression(context);
			String message = "";
			if(expression.equalsIgnoreCase("Leader"))
			{
				message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
						context.getLocale(),"UnifiedChangeMgt.Notice.OnlyLeaderCanOwnCA");
			}
			else
			{
				message = EnoviaResourceBundle.getProperty(context,"emxEnterpriseChangeMgtStringResource",
						context.getLocale(),"UnifiedChangeMgt.Notice.OnlyAtLeastContributorCanOwnCA");
			}

			MqlUtil.mqlCommand(context, "notice $1",message);
			return 1;
		}
		_log.trace("exiting checkOwnerAndBaseline");
		return 0;
	}
	
	/**
	 * args[0] is the change action, args[1] the former owner, and the optional args[2] the kind of
	 * owner. When args[2] is present and is not "owner", ignoring case, the method returns at once
	 * without touching followers or sending mail.
	 */
	public int attachFormerOwnerAsFollower(Context context, String[] args) throws Exception
	{
		_log.trace("entering attachFormerOwnerAsFollower for change {} and former owner {}", args[0],args[1]);
		if((args.length > 2) && (args[2] != null))
		{
			_log.trace("KINDOFOWNER : {}", args[2]);
			if(!args[2].equalsIgnoreCase("owner"))
			{
				return 0;
			}
		}
		ChangeAction change = ChangeActionServices.getChangeAction(context, args[0]);
		// The former owner becomes a follower only when a non-empty name was passed.
		if((args[1] != null) && (!(args[1].isEmpty())))
		{
			change.addPersonAsFollower(context, args[1], true);
		}
		// The owner is read after the ownership change, so this is the new owner who is added
		// below.
		String newOwner = change.getOwner(context);
		_log.trace("newOwner : {}", newOwner);
		// Work on upstream CAs
		List flowdownLinks = ChangeDependenciesFactory.getChangeDependenciesServices()
				.retrieveFlowdownWhereInputIsDownstream(context, change.getChangeActionPhysicalId());

		List<ChangeAction> linkedCAs = new ArrayList<ChangeAction>();

		for (ListIterator it = flowdownLinks.listIterator(); it.hasNext();) {
			IChangeDependencyLink link = (IChangeDependencyLink) it.next();
			ChangeAction linkTo = ChangeActionServices.getChangeAction(context, link.getLinkToId());
			linkedCAs.add(linkTo);
		}

		for(ChangeAction upstream : linkedCAs)
		{

			BusinessObject objectToLock = upstream.getBusinessObject();

			// Change actions whose business object is locked are skipped instead of updated.
			if(!objectToLock.isLocked(context))
			{
				upstream.addPersonAsFollower(context, newOwner, true);

			}
		}
		// End work on upstream CAs
		
		ChangeActionServices.sendNotification(context, change, 
				"EnterpriseChangeMgt.Message.Subject.ChangeActionChangeOwner", 
				"EnterpriseChangeMgt.Message.Body.ChangeActionChangeOwner", 
				"emxEnterpriseChangeMgtStringResource", 
				true, false, false, false, false);
		_log.trace("exiting attachFormerOwnerAsFollower");
		return 0;
	}
	
	/**
	 * args[0] is the parent id, args[1] the relationship type name and args[2] the source id. The
	 * connection direction is set by the true flag.
	 */
	public int addReferential(Context context, String[] args) throws Exception
	{
		_log.trace("addReferential JPO start"); 
		BusinessObject parent = new BusinessObject(args[0]);
		RelationshipType referentialType = new RelationshipType(args[1]);
		BusinessObject source = new BusinessObject(args[2]);
		parent.connect(context,referentialType , true, source);
		_log.trace("addReferential JPO end");
		return 0;
	}
	
	/**
	 * Uses the same argument layout and true flag as addReferential, so it removes the connection
	 * that method creates.
	 */
	public int removeReferential(Context context, String[] args) throws Exception
	{
		_log.trace("removeReferential JPO start"); 
		BusinessObject parent = new BusinessObject(args[0]);
		RelationshipType referentialType = new RelationshipType(args[1]);
		BusinessObject source = new BusinessObject(args[2]);
		parent.disconnect(context,referentialType , true, source);
		_log.trace("removeReferential JPO end");
		return 0;
	}
	
	public int setObjectAsChangeControlled(Context context, String[] args) throws Exception
	{
		_log.trace("setObjectAsChangeControlled JPO start");
		ChangeActionServices changeServices = new ChangeActionServices();
		// Delegates with args[0] as the object id and null as the second argument.
		changeServices.setObjectAsChangeControlled(context,args[0],null);
		_log.trace("setObjectAsChangeControlled JPO end");
		return 0;
	}
	
	public int unsetObjectAsChangeControlled(Context context, String[] args) throws Exception
	{
		_log.trace("unsetObjectAsChangeControlled JPO start");
		ChangeActionServices changeServices = new ChangeActionServices();
		// Delegates with args[0] as the object id; no other argument is used.
		changeServices.unsetObjectAsChangeControlled(context,args[0]);
		_log.trace("unsetObjectAsChangeControlled JPO end");
		return 0;
	}
	
	
	public int touchObjectFollowingDependencyEstablishment(Context context, String[] args) throws Exception
	{
		_log.trace("touchObjectFollowingDependencyEstablishment JPO start {}", args[0]);
		// Adds a history entry to args[0] with "dependency management" as the history text and
		// args[1] as its comment.
		MqlUtil.mqlCommand(context, "modify bus $1 add history $2 comment $3", args[0],"dependency management",args[1]);
		_log.trace("touchObjectFollowingDependencyEstablishment JPO end");
		return 0;
	}


}
