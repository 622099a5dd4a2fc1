// Stand-in for the ENOVIA kernel API (see README): sends an MQL command, with $1.. arguments, to
// the stand-in kernel's interpreter.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {
    private String result = "";
    private String error = "";

    public void open(Context context) throws MatrixException {
    }

    public void close(Context context) throws MatrixException {
    }

    /** Runs the command; false, with the message in getError(), when it fails. */
    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        try {
            result = Commands.run(context, command, args);
            error = "";
            return true;
        } catch (MatrixException | RuntimeException e) {
            result = "";
            error = e.getMessage() == null ? e.toString() : e.getMessage();
            return false;
        }
    }

    public boolean executeCommand(Context context, boolean trimResult, boolean throwOnError, String command,
            String... args) throws MatrixException {
        boolean done = executeCommand(context, command, args);
        if (!done && throwOnError) {
            throw new MatrixException(error);
        }
        result = trimResult ? result.trim() : result;
        return done;
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    /** Runs the command and gives its result; throws with the error when it fails. */
    public static String exec(Context context, String command, String[] args) throws MatrixException {
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(context, false, true, command, args);
        return mql.getResult();
    }
}
