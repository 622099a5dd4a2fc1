// Stand-in for the ENOVIA kernel API (see README): a connection, by id.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Relationship {
    private final String id;

    public Relationship(String id) {
        this.id = id;
    }

    private Map<String, Object> record(Context context) throws MatrixException {
        Map<String, Object> record = context.database.byId(Database.RELS, id);
        if (record == null) {
            throw new MatrixException("connection " + id + " does not exist");
        }
        return record;
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        context.database.setAttributes(record(context), attributes);
    }

    /** Attribute values are written when they are set: nothing is left to write here. */
    public void update(Context context) throws MatrixException {
        record(context);
    }

    public void remove(Context context) throws MatrixException {
        context.database.remove(Database.RELS, record(context));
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
