// Stand-in for the ENOVIA kernel API (see README): a query of business objects.
package matrix.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query extends Search {
    public void setBusinessObjectType(String pattern) {
        patterns.put("type", pattern);
    }

    public void setBusinessObjectName(String pattern) {
        patterns.put("name", pattern);
    }

    public void setBusinessObjectRevision(String pattern) {
        patterns.put("revision", pattern);
    }

    public void setOwnerPattern(String pattern) {
        patterns.put("owner", pattern);
    }

    /**
     * This stub ignores pageSize and selects all matches at once, where the kernel fetches them
     * page by page.
     */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
        return getIterator(context, selects, pageSize, new StringList());
    }

    /** orderBy: "+SELECT" or "-SELECT", the first one sorting first. */
    public QueryIterator getIterator(Context context, StringList selects, short pageSize, StringList orderBy)
            throws MatrixException {
        List<Map<String, Object>> found = new ArrayList<>(find(context, Database.BUS));
        for (int i = orderBy.size() - 1; i >= 0; i--) {
            String select = orderBy.get(i).substring(1);
            Comparator<Map<String, Object>> order = Comparator.comparing(
                    record -> String.join(",", context.database.values(Database.BUS, record, select)), Where::compare);
            found.sort(orderBy.get(i).startsWith("-") ? order.reversed() : order);
        }
        return new QueryIterator(select(context, Database.BUS, found, selects, BusinessObjectWithSelect::new));
    }
}
