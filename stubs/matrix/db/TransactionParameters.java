// Stand-in for the host server's kernel API: the parameters of a transaction, a plain holder.
package matrix.db;

public class TransactionParameters {
	private boolean update;
	private String ceStamp;

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public void setCeStamp(String ceStamp) {
		this.ceStamp = ceStamp;
	}
}
