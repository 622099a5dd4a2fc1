// Stand-in for the ENOVIA kernel API (see README): a list of attribute values.
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {
    private static final long serialVersionUID = 1L;

    public AttributeList() {
    }

    public AttributeList(int capacity) {
        super(capacity);
    }
}
