// Stand-in for the host server's application API: runs the few commands the triggers send.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MqlUtil {
	/**
	 * Only three commands run here, always returning empty, unlike the server's full MQL.
	 */
	public static String mqlCommand(Context context, String command, String... args) throws MatrixException {
		if (command.equals("notice $1")) {
			context.getNotices().add(args[0]);
		} else if (command.equals("modify bus $1 remove interface $2")) {
			context.set(args[0], "interface[" + args[1] + "]", null);
		} else if (command.equals("modify bus $1 add history $2 comment $3")) {
			int n = 1;
			while (context.get(args[0], "history[" + n + "]") != null) {
				n++;
			}
			context.set(args[0], "history[" + n + "]", args[1] + ": " + args[2]);
		} else {
			throw new MatrixException("unknown command: " + command);
		}
		return "";
	}
}
