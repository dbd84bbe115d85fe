// Stand-in for the host server's application API: schema names, read from the object "schema".
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
	public static String getSchemaProperty(Context context, String name) {
		String value = context.get("schema", name);
		return value == null ? "" : value;
	}

	public static String getSchemaProperty(Context context, String adminType, String adminName, String property) {
		return getSchemaProperty(context, adminType + "[" + adminName + "]." + property);
	}
}
