// Stand-in for the ENOVIA kernel API (see README): the error that the kernel reports.
package matrix.util;

public class MatrixException extends Exception {
    private static final long serialVersionUID = 1L;

    public MatrixException(String message) {
        super(message);
    }
}
