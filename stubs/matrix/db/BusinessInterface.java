// Stand-in for the host server's kernel API: a business interface, a plain holder.
package matrix.db;

public class BusinessInterface {
	private final String name;
	private final Vault vault;

	public BusinessInterface(String name, Vault vault) {
		this.name = name;
		this.vault = vault;
	}

	public String getName() {
		return name;
	}
}
