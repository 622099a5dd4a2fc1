// Stand-in for the ENOVIA kernel API (see README): a business object, by id or by type, name,
// revision and vault.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObject extends StoredObject {
    private String id;
    private String type;
    private String name;
    private String revision;
    private String vault;

    public BusinessObject(String id) {
        super(Database.BUS);
        this.id = id;
    }

    public BusinessObject(String type, String name, String revision, String vault) {
        super(Database.BUS);
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    @Override
    Map<String, Object> record(Context context) throws MatrixException {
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
}
