// Stand-in for the ENOVIA kernel API (see README): the paths that a query found.
package matrix.db;

import java.util.List;

public class PathQueryIterator extends Search.Results<PathWithSelect> {
    PathQueryIterator(List<PathWithSelect> items) {
        super(items);
    }
}
