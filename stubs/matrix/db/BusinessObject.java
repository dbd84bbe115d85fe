// Stand-in for the host server's kernel API: an object of the text database, by its ID.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessObject {
	private final String id;

	public BusinessObject(String id) {
		this.id = id;
	}

	public boolean exists(Context context) {
		return context.exists(id);
	}

	public boolean isLocked(Context context) {
		return "TRUE".equals(context.get(id, "locked"));
	}

	public BusinessObjectWithSelect select(Context context, StringList selects) {
		Map<String, String> values = new HashMap<String, String>();
		for (String select : selects) {
			values.put(select, context.get(id, select));
		}
		return new BusinessObjectWithSelect(values);
	}

	public static List<BusinessObjectWithSelect> getSelectBusinessObjectData(Context context, String[] ids,
			StringList selects) {
		List<BusinessObjectWithSelect> result = new ArrayList<BusinessObjectWithSelect>();
		for (String id : ids) {
			result.add(new BusinessObject(id).select(context, selects));
		}
		return result;
	}

	public void addBusinessInterface(Context context, BusinessInterface businessInterface) {
		context.set(id, "interface[" + businessInterface.getName() + "]", "TRUE");
	}

	public void setAttributeValues(Context context, AttributeList attributes) {
		for (Attribute attribute : attributes) {
			context.set(id, "attribute[" + attribute.getName() + "]", attribute.getValue());
		}
	}

	/**
	 * The body is empty in this stub, since set already writes each value at once; the kernel's
	 * update writes the object's changes.
	 */
	public void update(Context context) {
	}

	public void connect(Context context, RelationshipType type, boolean from, BusinessObject other) {
		List<String> connected = context.getList(id, connectSelect(type, from));
		connected.add(other.id);
		context.setList(id, connectSelect(type, from), connected);
	}

	public void disconnect(Context context, RelationshipType type, boolean from, BusinessObject other)
			throws MatrixException {
		List<String> connected = context.getList(id, connectSelect(type, from));
		if (!connected.remove(other.id)) {
			throw new MatrixException(other.id + " is not connected to " + id + " by " + type.getName());
		}
		context.setList(id, connectSelect(type, from), connected);
	}

	private static String connectSelect(RelationshipType type, boolean from) {
		return from ? "from[" + type.getName() + "].to.id" : "to[" + type.getName() + "].from.id";
	}
}
