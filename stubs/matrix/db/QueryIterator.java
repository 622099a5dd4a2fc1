// Stand-in for the ENOVIA kernel API (see README): the business objects that a query found.
package matrix.db;

import java.util.List;

public class QueryIterator extends Search.Results<BusinessObjectWithSelect> {
    QueryIterator(List<BusinessObjectWithSelect> items) {
        super(items);
    }
}
