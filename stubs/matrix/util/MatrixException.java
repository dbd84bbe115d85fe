// Stand-in for the host server's kernel API: the error the kernel raises.
package matrix.util;

public class MatrixException extends Exception {
	public MatrixException(String message) {
		super(message);
	}
}
