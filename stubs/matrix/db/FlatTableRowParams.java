// Stand-in for the ENOVIA kernel API (see README): a new flat table row, built step by step.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class FlatTableRowParams {
    private String tableName;
    private final Map<String, Object> columns = new LinkedHashMap<>();

    public static FlatTableRowParams getParams() {
        return new FlatTableRowParams();
    }

    public FlatTableRowParams setFlatTableTypeName(String name) {
        tableName = name;
        return this;
    }

    public FlatTableRowParams setTableKind(FlatTableRow.TableKind kind) {
        return this;
    }

    public FlatTableRowParams addColumn(String name, String value) {
        columns.put(name, value);
        return this;
    }

    /** Adds the row, with a new rowuuid, and gives the values of the requested columns. */
    public StringList create(Context context, StringList returnedColumns) throws MatrixException {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("rowuuid", Database.newId());
        row.putAll(columns);
        synchronized (context.database) {
            context.database.flatTable(tableName).add(row);
        }
        StringList result = new StringList();
        returnedColumns.forEach(column -> result.add((String) row.get(column)));
        return result;
    }
}
