// Stand-in for the host server's kernel API: an attribute type, a plain holder.
package matrix.db;

public class AttributeType {
	private final String name;

	public AttributeType(String name) {
		this.name = name;
	}

	public void open(Context context) {
	}

	public String getName() {
		return name;
	}
}
