// Stand-in for the ENOVIA kernel (see README): what business objects and connections share, the
// changes to their record in the database.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;

abstract class StoredObject {
    private final String kind;

    StoredObject(String kind) {
        this.kind = kind;
    }

    /** The object's record; throws when it does not exist. */
    abstract Map<String, Object> record(Context context) throws MatrixException;

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        context.database.setAttributes(record(context), attributes);
    }

    /** Attribute values are written when they are set: nothing is left to write here. */
    public void update(Context context) throws MatrixException {
        record(context);
    }

    public void remove(Context context) throws MatrixException {
        context.database.remove(kind, record(context));
    }
}
