// Stand-in for the ENOVIA kernel API (see README): the connections that a query found.
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends Search.Results<RelationshipWithSelect> {
    RelationshipQueryIterator(List<RelationshipWithSelect> items) {
        super(items);
    }
}
