// Stand-in for the host server's kernel API: a vault, a plain holder.
package matrix.db;

public class Vault {
	private final String name;

	public Vault(String name) {
		this.name = name;
	}
}
