/*
 * Tests the change-action trigger methods of UnifiedChangeActionECMTriggers_mxJPO against copies
 * of triggers.db. Each call gets a fresh database copy with override lines appended, so one test's
 * writes never reach another. TestDatabase.call returns a list whose first entry is the method's
 * result as text and whose remaining entries are the notices it posted. Some tests keep their
 * Context so they can read back what the trigger wrote, such as routes, mail objects, followers or
 * interfaces. Triggers that read an environment variable run in a child JVM through
 * TestDatabase.mql, because Java cannot set a variable for the running process; their printed
 * notice and return lines are compared instead.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

class UnifiedChangeActionECMTriggersTest {
	/**
	 * The program name handed to the Mql runner, which appends _mxJPO to it to load the trigger
	 * class.
	 */
	private static final String P = "UnifiedChangeActionECMTriggers";
	/**
	 * The bundle and message keys that the mail-sending triggers take as arguments; the tests
	 * check the subject and body written on the MAIL-1 object, not these keys.
	 */
	private static final String BUNDLE = "emxEnterpriseChangeMgtStringResource";
	private static final String SUBJECT = "EnterpriseChangeMgt.Message.Subject.ChangeActionStateChange";
	private static final String BODY = "EnterpriseChangeMgt.Message.Body.ChangeActionStateChange";

	/**
	 * Runs the method on the caller's context, so the test can still inspect notices and data
	 * afterwards; a new trigger instance per call keeps instance state from carrying over, and
	 * TestDatabase.call rethrows the trigger's own exception rather than the reflection wrapper.
	 */
	private static List<String> ecm(Context context, String method, String... args) throws Exception {
		return TestDatabase.call(new UnifiedChangeActionECMTriggers_mxJPO(), context, method, args);
	}

	/** Runs the method on a database with the lines given appended. */
	private static List<String> ecm(List<String> lines, String method, String... args) throws Exception {
		// List.of() passes no lines and so gives the unchanged database.
		return ecm(TestDatabase.context(lines.toArray(new String[0])), method, args);
	}

	@Test
	void checkRealizedFrozenOrApprovedPassesFrozenItemsAndReportsEachFault() throws Exception {
		// Emptying E3's mirrors is what lets the unchanged data pass; the last assertion shows the
		// same call without it failing on the unrealized mirror E4.
		assertEquals(List.of("0"), ecm(List.of("E3.mirrors="), "checkRealizedFrozenOrApproved", "CA-1"));
		Context missing = TestDatabase.context("CA-1.proposed=E1,E9");
		// E9 is proposed but does not exist, so the trigger posts one notice and throws; only the
		// notice is checked here.
		Exception e = assertThrows(Exception.class, () -> ecm(missing, "checkRealizedFrozenOrApproved", "CA-1"));
		assertEquals(List.of("A proposed or realized item cannot be accessed."), missing.getNotices());
		// Moving E1 and R1 to IN_WORK makes both fail the frozen test, which accepts only FROZEN
		// or RELEASED.
		Context notFrozen = TestDatabase.context("E1.current=IN_WORK", "R1.current=IN_WORK");
		e = assertThrows(Exception.class, () -> ecm(notFrozen, "checkRealizedFrozenOrApproved", "CA-1"));
		// The message has one line per fault, each ending in a newline: the item first, then the
		// instance; the same text is also posted as the single notice.
		assertEquals("Bolt is not frozen.\nThe instance R1 is not frozen.\n", e.getMessage());
		assertEquals(List.of(e.getMessage()), notFrozen.getNotices());
		e = assertThrows(Exception.class, () -> ecm(List.of(), "checkRealizedFrozenOrApproved", "CA-1"));
		assertEquals("The mirror E4 is not realized on the change action.\n", e.getMessage());
	}

	@Test
	void reviewerAndChangeOrderChecks() throws Exception {
		assertEquals(List.of("0"), ecm(List.of(), "checkForReviewersOrRouteTemplate", "CA-1"));
		// With the reviewers emptied and no route template the check gives 1; the next assertion
		// adds template T back and gets 0, so either one alone is enough.
		assertEquals(List.of("1"), ecm(List.of("CA-1.reviewers="), "checkForReviewersOrRouteTemplate", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of("CA-1.reviewers=", "CA-1.routeTemplate=T"),
				"checkForReviewersOrRouteTemplate", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of(), "checkCoStatusOrStandaloneInWork", "CA-1"));
		// A change order at Prepare sits before In Work on the state ladder, so the In Work check
		// refuses with 1.
		assertEquals(List.of("1"), ecm(List.of("CO-1.current=Prepare"), "checkCoStatusOrStandaloneInWork", "CA-1"));
		// The base change order has not reached Approved, so this gives 1; emptying the
		// changeOrder link makes the change action standalone, which always passes with 0.
		assertEquals(List.of("1"), ecm(List.of(), "checkCoStatusOrStandaloneApproved", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of("CA-1.changeOrder="), "checkCoStatusOrStandaloneApproved", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of(), "checkReviewersAndBaseline", "CA-1"));
		// Adding carol as a reviewer gives 1: checkOwnerAndBaseline below shows carol does not
		// meet the owner baseline, so one failing reviewer is enough to refuse.
		assertEquals(List.of("1"), ecm(List.of("CA-1.reviewers=bob,carol"), "checkReviewersAndBaseline", "CA-1"));
	}

	@Test
	void checkAtLeastOneRealizedOrProposedLeavesOutTransferredItems() throws Exception {
		assertEquals(List.of("0"), ecm(List.of(), "checkAtLeastOneRealizedOrProposed", "CA-1"));
		// With the proposed list emptied, the only realized item left is E3, which is dropped as
		// Transferred, so nothing counts and the trigger refuses with a notice.
		assertEquals(List.of("1", "The change action needs at least one proposed or realized item."),
				ecm(List.of("CA-1.proposed="), "checkAtLeastOneRealizedOrProposed", "CA-1"));
		// Clearing E3's status removes its Transferred mark, so E3 counts again as a realized item
		// and the check passes.
		assertEquals(List.of("0"), ecm(List.of("CA-1.proposed=", "CA-1.status[E3]="),
				"checkAtLeastOneRealizedOrProposed", "CA-1"));
	}

	@Test
	void routesAreCreatedStoppedAndChecked() throws Exception {
		Context context = TestDatabase.context();
		// The new route takes the next generated id, ROUTE-1, and is appended after the existing
		// RT-1 and RT-2.
		assertEquals(List.of("0"), ecm(context, "createAndStartRouteFromTemplateOrReviewers", "CA-1"));
		assertEquals("RT-1,RT-2,ROUTE-1", context.get("CA-1", "routes"));
		assertEquals(List.of("Route", "In Process", "Approval", "bob"), List.of(context.get("ROUTE-1", "type"),
				context.get("ROUTE-1", "current"), context.get("ROUTE-1", "purpose"), context.get("ROUTE-1", "reviewers")));
		// Stopping skips routes that are already Complete: RT-1 keeps Complete, while RT-2 and the
		// new route become Stopped.
		assertEquals(List.of("0"), ecm(context, "stopRouteAtCADemote", "CA-1"));
		assertEquals(List.of("Complete", "Stopped", "Stopped"), List.of(context.get("RT-1", "current"),
				context.get("RT-2", "current"), context.get("ROUTE-1", "current")));
		// The arguments are the change action id, two empty slots, the notice key and the bundle
		// that resolves it.
		String[] args = { "CA-1", "", "", "UnifiedChangeMgt.Notice.RoutesNotCompleted", BUNDLE };
		// An incomplete route yields a notice but still returns 0, so this check warns rather than
		// blocks; once RT-2 is Complete the notice goes away too.
		assertEquals(List.of("0", "Some routes of the change action are not completed."),
				ecm(List.of(), "checkAllRoutesAreCompleted", args));
		assertEquals(List.of("0"), ecm(List.of("RT-2.current=Complete"), "checkAllRoutesAreCompleted", args));
	}

	@Test
	void checkForLastCAPromotesTheOrderOnceEveryChangeActionIsDone() throws Exception {
		Context open = TestDatabase.context("CA-1.current=Complete");
		// CA-2 is still open here, so the change order stays In Work and no mail object is
		// created; MAIL-1 reads back as null.
		ecm(open, "checkForLastCA", "CA-1", SUBJECT, BODY, BUNDLE);
		assertEquals("In Work", open.get("CO-1", "current"));
		assertNull(open.get("MAIL-1", "to"));
		Context done = TestDatabase.context("CA-1.current=Complete", "CA-2.current=Cancelled");
		// Once the only other change action is Cancelled it counts as done, so completing CA-1
		// promotes CO-1 to In Approval and sends one mail.
		assertEquals(List.of("0"), ecm(done, "checkForLastCA", "CA-1", SUBJECT, BODY, BUNDLE));
		assertEquals("In Approval", done.get("CO-1", "current"));
		assertEquals(List.of("olga", "Change state changed"), List.of(done.get("MAIL-1", "to"), done.get("MAIL-1", "subject")));
	}

	@Test
	void checkPlaceholdersStatusAndConsumptionRunsOnlyWhenActivated() throws Exception {
		String variable = "ECM_ActivateConsumptionCheck";
		// In this JVM the variable is not set, so even an unconsumed placeholder passes with 0.
		assertEquals(List.of("0"), ecm(List.of("E2.type=Placeholder"), "checkPlaceholdersStatusAndConsumption", "CA-1"));
		// With the variable set to Yes, each fault gives one notice and a return of 1; Mql then
		// aborts, so no changed-line output appears.
		assertEquals(List.of("notice: A placeholder is not consumed.", "return: 1"), TestDatabase.mql(variable, "Yes",
				TestDatabase.copy("E2.type=Placeholder"), P, "checkPlaceholdersStatusAndConsumption", "CA-1"));
		assertEquals(List.of("notice: A Flowdown proposal is deprecated.", "return: 1"), TestDatabase.mql(variable, "Yes",
				TestDatabase.copy("CA-1.operation[E2]=Flowdown", "CA-1.status[E2]=Deprecated"), P,
				"checkPlaceholdersStatusAndConsumption", "CA-1"));
		assertEquals(List.of("notice: An upstream change action has items still to flow down.", "return: 1"),
				TestDatabase.mql(variable, "Yes", TestDatabase.copy("CA-2.proposed=E5"), P,
						"checkPlaceholdersStatusAndConsumption", "CA-1"));
		// Only "return: 0" is printed: there is no notice, and the committed transaction changed
		// no line of the file.
		assertEquals(List.of("return: 0"), TestDatabase.mql(variable, "Yes", TestDatabase.copy(), P,
				"checkPlaceholdersStatusAndConsumption", "CA-1"));
	}

	@Test
	void checkIfCaIsOnHold() throws Exception {
		// The onHold flag must read exactly TRUE; the next assertion with FALSE passes.
		assertEquals(List.of("1", "The change action is on hold."),
				ecm(List.of("CA-1.onHold=TRUE"), "checkIfCaIsOnHold", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of("CA-1.onHold=FALSE"), "checkIfCaIsOnHold", "CA-1"));
		// At Prepare, a change action tied to change request CR-1 but with its change order
		// emptied is refused; keeping the base change order, as in the next assertion, passes.
		assertEquals(List.of("1", "A change action of a Change Request without a Change Order cannot move on."),
				ecm(List.of("CA-1.current=Prepare", "CA-1.changeRequest=CR-1", "CA-1.changeOrder="), "checkIfCaIsOnHold", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of("CA-1.current=Prepare", "CA-1.changeRequest=CR-1"), "checkIfCaIsOnHold", "CA-1"));
	}

	@Test
	void dependencies() throws Exception {
		Context context = TestDatabase.context();
		// Demoting CA-2 from Approved mails the other owner, and the mail lands on MAIL-1 of the
		// same context.
		assertEquals(List.of("0"), ecm(context, "notifyOtherOwnerThatDependencyIsDemoted", "CA-2", "Approved"));
		assertEquals(List.of("alice", "A change you follow has changed state."),
				List.of(context.get("MAIL-1", "to"), context.get("MAIL-1", "body")));
		assertEquals(List.of("0"), ecm(List.of(), "checkDependenciesAndCoDependencies", "CA-1", "Approved"));
		// The same change action may move to Approved but not to Complete, so the target state
		// argument decides the outcome.
		assertEquals(List.of("1"), ecm(List.of(), "checkDependenciesAndCoDependencies", "CA-1", "Complete"));
		// A co-dependency still at Prepare blocks the move to Approved.
		assertEquals(List.of("1"), ecm(List.of("CA-1.coDependsOn=CA-3", "CA-3.current=Prepare"),
				"checkDependenciesAndCoDependencies", "CA-1", "Approved"));
		// A cancelled dependency blocks even a move back to Prepare.
		assertEquals(List.of("1"), ecm(List.of("CA-2.current=Cancelled"), "checkDependenciesAndCoDependencies", "CA-1", "Prepare"));
	}

	@Test
	void checkUpstreamDownstreamChangeActionsFollowsTheDownstreamState() throws Exception {
		List<String> refused = List.of("1", "Upstream change actions must be promoted first and not be cancelled.");
		String method = "checkUpstreamDownstreamChangeActions";
		assertEquals(List.of("0"), ecm(List.of(), method, "CA-1"));
		// An upstream change action still In Work holds back the downstream one.
		assertEquals(refused, ecm(List.of("CA-2.current=In Work"), method, "CA-1"));
		// A cancelled upstream is refused while the downstream is at Prepare or In Approval, but
		// the last assertion accepts it once the downstream is Complete.
		assertEquals(refused, ecm(List.of("CA-1.current=Prepare", "CA-2.current=Cancelled"), method, "CA-1"));
		// Both at In Approval is refused, so the upstream must be strictly ahead of the
		// downstream, not merely level with it.
		assertEquals(refused, ecm(List.of("CA-1.current=In Approval", "CA-2.current=In Approval"), method, "CA-1"));
		assertEquals(List.of("0"), ecm(List.of("CA-1.current=Complete", "CA-2.current=Cancelled"), method, "CA-1"));
	}

	@Test
	void notificationTriggerMailsTheGroupsFlaggedOne() throws Exception {
		Context context = TestDatabase.context();
		// The arguments after the bundle are passed through as given; the mail then goes to all
		// three recipients, joined by commas.
		assertEquals(List.of("0"), ecm(context, "notificationTrigger", "CA-1", SUBJECT, BODY, BUNDLE, "1", "0", "true", "1", "1"));
		assertEquals(List.of("alice,dave,erin", "A change you follow has changed state."),
				List.of(context.get("MAIL-1", "to"), context.get("MAIL-1", "body")));
	}

	@Test
	void releaseObsoleteChangeActionCheck() throws Exception {
		String method = "ReleaseObsoleteChangeActionCheck";
		Context context = TestDatabase.context("E1.interface[Change Control]=TRUE");
		// E1 is under change control and no Change Id is in the custom data, so the trigger asks
		// for a change action to work under.
		assertEquals(List.of("1", "Set a change action to work under before changing this object."),
				ecm(context, method, "E1", "Released"));
		context.setCustomData("Change Id", "CA-2");
		// With CA-2 set, the asserted message is the second notice; index 2 comes after the result
		// at 0 and the first notice at 1.
		assertEquals("The object is not under a change action in work that impacts it.", ecm(context, method, "E1", "Released").get(2));
		context.setCustomData("Change Id", "CA-1");
		assertEquals("0", ecm(context, method, "E1", "Released").get(0));
		// With the policy schema property emptied, the check passes even though no Change Id is
		// set.
		assertEquals(List.of("0"), ecm(List.of("E1.interface[Change Control]=TRUE", "schema.policy_ChangeAction="), method, "E1", "Released"));
	}

	@Test
	void isObjectImpactedByAnyChangeAllowsOnlyTheChangeWorkedUnder() throws Exception {
		// With no change set in the custom data, any impacting change refuses the deletion, and
		// the notice names the item.
		assertEquals(List.of("1", "Bolt is impacted by a change and cannot be deleted."),
				ecm(List.of(), "isObjectImpactedByAnyChange", "E1"));
		Context context = TestDatabase.context();
		context.setCustomData("Change Id", "CA-1");
		assertEquals(List.of("0"), ecm(context, "isObjectImpactedByAnyChange", "E2"));
		// Working under CA-1 frees E2 but not E1, which another change still impacts; the next
		// context cancels CA-2, and then E1 is freed as well.
		assertEquals("1", ecm(context, "isObjectImpactedByAnyChange", "E1").get(0));
		context = TestDatabase.context("CA-2.current=Cancelled");
		context.setCustomData("Change Id", "CA-1");
		assertEquals(List.of("0"), ecm(context, "isObjectImpactedByAnyChange", "E1"));
	}

	@Test
	void deletionChecks() throws Exception {
		assertEquals(List.of("1", "A change action past Prepare cannot be deleted."), ecm(List.of(), "isCaDeletionAllowed", "CA-1"));
		// At Prepare the change action may be deleted only once its realized list is empty, which
		// the next assertion shows.
		assertEquals(List.of("1", "Realized items cannot be deleted."), ecm(List.of("CA-1.current=Prepare"), "isCaDeletionAllowed", "CA-1"));
		assertEquals(List.of("0"), ecm(List.of("CA-1.current=Prepare", "CA-1.realized="), "isCaDeletionAllowed", "CA-1"));
		assertEquals(List.of("1", "Realized items cannot be deleted."), ecm(List.of(), "isRealizedDeletionAllowed", "R1"));
		// With ECM_ChangeLogParsing set to TRUE in a child process the same realized item may be
		// deleted, and the commit changes no line.
		assertEquals(List.of("return: 0"), TestDatabase.mql("ECM_ChangeLogParsing", "TRUE", TestDatabase.copy(), P,
				"isRealizedDeletionAllowed", "R1"));
	}

	@Test
	void changeControlIsSetUnsetAndRemovedOnCopy() throws Exception {
		Context context = TestDatabase.context();
		assertEquals(List.of("0"), ecm(context, "setObjectAsChangeControlled", "E1"));
		// Setting change control writes the interface and an empty Change Id attribute.
		assertEquals(List.of("TRUE", ""), List.of(context.get("E1", "interface[Change Control]"), context.get("E1", "attribute[Change Id]")));
		assertEquals(List.of("0"), ecm(context, "removeChangeControlOnCopy", "E1"));
		assertNull(context.get("E1", "interface[Change Control]"));
		// An empty object id is accepted and returns 0.
		assertEquals(List.of("0"), ecm(context, "removeChangeControlOnCopy", ""));
		ecm(context, "setObjectAsChangeControlled", "E1");
		assertEquals(List.of("0"), ecm(context, "unsetObjectAsChangeControlled", "E1"));
		// Unsetting removes the Change Id attribute entirely, so it reads back as null rather than
		// empty.
		assertNull(context.get("E1", "attribute[Change Id]"));
	}

	@Test
	void checkOwnerAndBaseline() throws Exception {
		// The default baseline requires a role index of at least 1 (Contributor) in the stub's
		// role ladder; a Leader baseline raises this to 3, which is why bob passes only by
		// default.
		assertEquals(List.of("1", "Only a person with the Contributor role or above can own a change action."),
				ecm(List.of(), "checkOwnerAndBaseline", "carol"));
		assertEquals(List.of("1", "Only a person with the Leader role can own a change action."),
				ecm(List.of("schema.ChangeOwnerBaseline=Leader"), "checkOwnerAndBaseline", "bob"));
		assertEquals(List.of("0"), ecm(List.of(), "checkOwnerAndBaseline", "bob"));
	}

	@Test
	void attachFormerOwnerAsFollower() throws Exception {
		Context context = TestDatabase.context("CA-3.type=Change Action", "CA-3.locked=TRUE", "CA-1.flowdownFrom=CA-2,CA-3");
		// An owner change adds the former owner zoe as a follower of CA-1; CA-3 is locked and gets
		// no followers.
		assertEquals(List.of("0"), ecm(context, "attachFormerOwnerAsFollower", "CA-1", "zoe", "owner"));
		assertEquals(List.of("dave,zoe", "alice", "alice"), List.of(context.get("CA-1", "followers"),
				context.get("CA-2", "followers"), context.get("MAIL-1", "to")));
		assertNull(context.get("CA-3", "followers"));
		context = TestDatabase.context();
		// A coowner change adds no follower, so only the existing one remains.
		assertEquals(List.of("0"), ecm(context, "attachFormerOwnerAsFollower", "CA-1", "zoe", "coowner"));
		assertEquals("dave", context.get("CA-1", "followers"));
	}

	@Test
	void referentialIsConnectedAndDisconnected() throws Exception {
		Context context = TestDatabase.context();
		assertEquals(List.of("0"), ecm(context, "addReferential", "E1", "Referential", "E2"));
		assertEquals("E2", context.get("E1", "from[Referential].to.id"));
		assertEquals(List.of("0"), ecm(context, "removeReferential", "E1", "Referential", "E2"));
		assertNull(context.get("E1", "from[Referential].to.id"));
		// A second removal finds no connection left and throws MatrixException.
		assertThrows(MatrixException.class, () -> ecm(context, "removeReferential", "E1", "Referential", "E2"));
	}

	@Test
	void touchObjectFollowingDependencyEstablishmentAddsHistory() throws Exception {
		Context context = TestDatabase.context();
		assertEquals(List.of("0"), ecm(context, "touchObjectFollowingDependencyEstablishment", "E1", "linked to CA-2"));
		// The history entry gets a fixed prefix followed by the text that was passed in.
		assertEquals("dependency management: linked to CA-2", context.get("E1", "history[1]"));
	}
}
