// Stand-in for the ENOVIA kernel API (see README): a business object, by id or by type, name,
// revision and vault.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObject {
    private String id;
    private String type;
    private String name;
    private String revision;
    private String vault;

    public BusinessObject(String id) {
        this.id = id;
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    private Map<String, Object> record(Context context) throws MatrixException {
        Map<String, Object> record = id != null ? context.database.byId(Database.BUS, id)
                : context.database.bus(type, name, revision);
        if (record == null) {
            throw new MatrixException("business object " + (id != null ? id : type + " " + name + " " + revision)
                    + " does not exist");
        }
        return record;
    }

    public void create(Context context, String policy, String store, AttributeList attributes)
            throws MatrixException {
        Map<String, Object> values = new LinkedHashMap<>();
        attributes.forEach(attribute -> values.put(attribute.getName(), attribute.getValue()));
        id = (String) context.database.createBus(type, name, revision, vault, policy, values).get("id");
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws MatrixException {
        context.database.setAttributes(record(context), attributes);
    }

    /** Attribute values are written when they are set: nothing is left to write here. */
    public void update(Context context) throws MatrixException {
        record(context);
    }

    public void remove(Context context) throws MatrixException {
        context.database.remove(Database.BUS, record(context));
    }
}
