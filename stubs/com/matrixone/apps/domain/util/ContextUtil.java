// Stand-in for the host server's application API: pushes and pops the user of a context.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {
	public static void pushContext(Context context, String user, String password, String vault) {
		context.getUsers().push(user);
	}

	public static void popContext(Context context) throws MatrixException {
		if (context.getUsers().isEmpty()) {
			throw new MatrixException("no user was pushed");
		}
		context.getUsers().pop();
	}
}
