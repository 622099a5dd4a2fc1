import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: catches what is printed on standard error until close(). */
final class PrintedErrors {
    /**
     * Kept so that close() can restore the error stream that was in place before.
     */
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    PrintedErrors() {
        System.setErr(new PrintStream(printed, true));
    }

    String close() {
        System.setErr(err);
        return printed.toString();
    }
}
