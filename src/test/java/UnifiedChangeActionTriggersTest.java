/*
 * Tests the change-log triggers of UnifiedChangeActionTriggers_mxJPO. run opens a transaction the
 * way the Mql runner does, calls the method with a stamp id and requires a result of 0. Each test
 * then reopens the database file, so it sees only what was committed to disk.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.matrixone.apps.domain.util.ContextUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

class UnifiedChangeActionTriggersTest {
	/** Runs the method in a transaction on a copy of the test database, as the server does. */
	private static Context run(Path db, String method, String stamp) throws Exception {
		Context context = new Context(db.toString());
		// The trigger expects a transaction to be open; the first test shows that ChangeLogOnFT
		// ends it itself.
		context.start(new TransactionParameters());
		assertEquals(List.of("0"), TestDatabase.call(new UnifiedChangeActionTriggers_mxJPO(), context, method, stamp));
		return context;
	}

	@Test
	void changeLogOnFTSetsChangeControlOnWhatTheStampTouched() throws Exception {
		Path db = TestDatabase.copy();
		Context context = run(db, "ChangeLogOnFT", "S1");
		assertFalse(context.isTransactionActive());
		// No context is left pushed after the trigger, so popping one throws.
		assertThrows(MatrixException.class, () -> ContextUtil.popContext(context));
		Context saved = new Context(db.toString());
		List<String> changeIds = new ArrayList<String>();
		for (String element : List.of("FE1", "FE5", "FM1", "FP1", "FE4", "FT1", "FT2", "FE2", "FT3", "FM3", "FT4", "FZ1")) {
			assertEquals("TRUE", saved.get(element, "interface[Change Control]"), element);
			changeIds.add(element + "=" + saved.get(element, "attribute[Change Id]"));
		}
		// Only elements impacted by CA-A get its id as Change Id; the other touched elements get
		// change control with an empty id.
		assertEquals(List.of("FE1=CA-A", "FE5=CA-A", "FM1=CA-A", "FP1=", "FE4=", "FT1=", "FT2=CA-A", "FE2=CA-A",
				"FT3=CA-A", "FM3=CA-A", "FT4=", "FZ1="), changeIds);
		// The stub merges stamped elements into realized only when the change action already
		// impacts them; FX9 must never be created.
		assertEquals(List.of("True", "TRUE", "FE1,FP1,FE2", "FE1,FE4", "false"), List.of(
				saved.get("FE1", "attribute[Change Controlled]"), saved.get("FP1", "attribute[PLMReference.V_AuthorityControl]"),
				saved.get("CA-A", "realized"), saved.get("CA-B", "realized"), String.valueOf(saved.exists("FX9"))));
	}

	@Test
	void aStampWithoutChangeActionsAndTheEmptyTriggerChangeNothing() throws Exception {
		Path db = TestDatabase.copy();
		List<String> before = new Context(db.toString()).lines();
		// Each commit writes whatever its transaction holds, so an unchanged file shows that
		// neither call wrote anything.
		run(db, "ChangeLogOnFT", "S2").commit();
		run(db, "ChangeLogCreationActionTransaction2", "S1").commit();
		assertEquals(before, new Context(db.toString()).lines());
	}
}
