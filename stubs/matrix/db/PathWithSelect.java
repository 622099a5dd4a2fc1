// Stand-in for the ENOVIA kernel API (see README): a path with its selected values.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathWithSelect extends Path {
    private final Selected selected;

    PathWithSelect(String id, Selected selected) {
        super(id);
        this.selected = selected;
    }

    public String getSelectData(String select) {
        return selected.data(select);
    }

    public StringList getSelectDataList(String select) {
        return selected.list(select);
    }

    public StringList getSelectValues() {
        return selected.all();
    }

    public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
        Map<String, Object> record = context.database.byId(Database.PATHS, id);
        if (record == null) {
            throw new MatrixException("path " + id + " does not exist");
        }
        context.database.setAttributes(record, attributes);
    }
}
