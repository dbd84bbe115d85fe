// Stand-in for the host server's kernel API: the selected values of one object.
package matrix.db;

import java.util.Map;

public class BusinessObjectWithSelect {
	private final Map<String, String> values;

	public BusinessObjectWithSelect(Map<String, String> values) {
		this.values = values;
	}

	public String getSelectData(String select) {
		return values.get(select);
	}
}
