// Stand-in for the ENOVIA kernel (see README): what the three kinds of query share: the patterns
// that the selectables must match, the where clause, and the iteration over the matches.
package matrix.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import matrix.util.MatrixException;
import matrix.util.StringList;

abstract class Search {
    final Map<String, String> patterns = new LinkedHashMap<>();
    private String where;

    public void setVaultPattern(String pattern) {
        patterns.put("vault", pattern);
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    List<Map<String, Object>> find(Context context, String kind) throws MatrixException {
        return context.database.find(kind, patterns, where);
    }

    /** The selected values of each record, made into an object by its id. */
    static <T> List<T> select(Context context, String kind, List<Map<String, Object>> records, StringList selects,
            BiFunction<String, Selected, T> make) {
        List<T> result = new ArrayList<>();
        for (Map<String, Object> record : records) {
            result.add(make.apply((String) record.get("id"),
                    new Selected(context.database.select(kind, record, selects))));
        }
        return result;
    }

    /** The records with these ids, those that exist, in id order. */
    static List<Map<String, Object>> byIds(Context context, String kind, String[] ids) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> record = context.database.byId(kind, id);
            if (record != null) {
                result.add(record);
            }
        }
        return result;
    }

    /** Iterates over matches that were all taken when the query started. */
    static class Results<T> implements AutoCloseable {
        private final Iterator<T> items;

        Results(List<T> items) {
            this.items = items.iterator();
        }

        public boolean hasNext() {
            return items.hasNext();
        }

        public T next() {
            return items.next();
        }

        @Override
        public void close() {
        }
    }
}
