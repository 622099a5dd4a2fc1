// Stand-in for the ENOVIA kernel API (see README): a query of connections.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery extends Search {
    public void setRelationshipType(String pattern) {
        patterns.put("type", pattern);
    }

    /**
     * This stub ignores pageSize, selecting all matches at once, not page by page.
     */
    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize)
            throws MatrixException {
        return new RelationshipQueryIterator(
                select(context, Database.RELS, find(context, Database.RELS), selects, RelationshipWithSelect::new));
    }

    public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize,
            StringList relationshipPattern) throws MatrixException {
        return getIterator(context, selects, pageSize);
    }
}
