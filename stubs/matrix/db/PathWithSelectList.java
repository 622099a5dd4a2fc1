// Stand-in for the ENOVIA kernel API (see README): a list of paths with selected values.
package matrix.db;

import java.util.ArrayList;

public class PathWithSelectList extends ArrayList<PathWithSelect> {
    private static final long serialVersionUID = 1L;
}
