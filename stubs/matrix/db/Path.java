// Stand-in for the ENOVIA kernel API (see README): a path, by id.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Path {
    final String id;

    Path(String id) {
        this.id = id;
    }

    /** The selected values of the paths with these ids, those that exist, in id order. */
    public static PathWithSelectList getSelectPathData(Context context, String[] ids, StringList selects,
            boolean unused) throws MatrixException {
        PathWithSelectList result = new PathWithSelectList();
        result.addAll(Search.select(context, Database.PATHS, Search.byIds(context, Database.PATHS, ids), selects,
                PathWithSelect::new));
        return result;
    }
}
