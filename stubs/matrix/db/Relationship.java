// Stand-in for the ENOVIA kernel API (see README): a connection, by id.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship extends StoredObject {
    private final String id;

    public Relationship(String id) {
        super(Database.RELS);
        this.id = id;
    }

    @Override
    Map<String, Object> record(Context context) throws MatrixException {
        Map<String, Object> record = context.database.byId(Database.RELS, id);
        if (record == null) {
            throw new MatrixException("connection " + id + " does not exist");
        }
        return record;
    }

    /** The selected values of the connections with these ids, those that exist, in id order. */
    public static RelationshipWithSelectList getSelectRelationshipData(Context context, String[] ids,
            StringList selects) throws MatrixException {
        RelationshipWithSelectList result = new RelationshipWithSelectList();
        result.addAll(Search.select(context, Database.RELS, Search.byIds(context, Database.RELS, ids), selects,
                RelationshipWithSelect::new));
        return result;
    }
}
