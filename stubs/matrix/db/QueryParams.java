// Stand-in for the ENOVIA kernel API (see README): a business object query, built step by step.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams {
    private final Query query = new Query();
    private short pageSize = 100;
    private StringList selects = new StringList();

    public static QueryParams getParams() {
        return new QueryParams();
    }

    public QueryParams setVaultPattern(String pattern) {
        query.setVaultPattern(pattern);
        return this;
    }

    public QueryParams setTypePattern(String pattern) {
        query.setBusinessObjectType(pattern);
        return this;
    }

    public QueryParams setRevisionPattern(String pattern) {
        query.setBusinessObjectRevision(pattern);
        return this;
    }

    public QueryParams setPageSize(int pageSize) {
        this.pageSize = (short) pageSize;
        return this;
    }

    public QueryParams setSelectStatements(String[] selects) {
        this.selects = StringList.create(selects);
        return this;
    }

    public QueryIterator exec(Context context) throws MatrixException {
        return query.getIterator(context, selects, pageSize);
    }
}
