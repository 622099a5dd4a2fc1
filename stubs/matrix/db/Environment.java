// Stand-in for the ENOVIA kernel API (see README): the server's environment variables, from the
// database file's "environment".
package matrix.db;

import matrix.util.MatrixException;

public class Environment {
    public static String getValue(Context context, String name) throws MatrixException {
        synchronized (context.database) {
            Object value = context.database.environment().get(name);
            return value == null ? "" : value.toString();
        }
    }
}
