// Stand-in for the ENOVIA kernel API (see README): a query of paths.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathQuery extends Search {
    public void setPathType(String pattern) {
        patterns.put("type", pattern);
    }

    /**
     * This stub ignores pageSize, selecting all matches at once, not page by page.
     */
    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize,
            StringList connectionSelects) throws MatrixException {
        return new PathQueryIterator(
                select(context, Database.PATHS, find(context, Database.PATHS), selects, PathWithSelect::new));
    }

    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize,
            StringList connectionSelects, boolean unused) throws MatrixException {
        return getIterator(context, selects, pageSize, connectionSelects);
    }
}
