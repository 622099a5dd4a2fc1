// Stand-in for the ENOVIA kernel API (see README): a list of connections with selected values.
package matrix.db;

import java.util.ArrayList;

public class RelationshipWithSelectList extends ArrayList<RelationshipWithSelect> {
    private static final long serialVersionUID = 1L;
}
