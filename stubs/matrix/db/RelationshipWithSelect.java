// Stand-in for the ENOVIA kernel API (see README): a connection with its selected values.
package matrix.db;

import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship {
    private final Selected selected;

    RelationshipWithSelect(String id, Selected selected) {
        super(id);
        this.selected = selected;
    }

    public String getSelectData(String select) {
        return selected.data(select);
    }

    public StringList getSelectValues() {
        return selected.all();
    }
}
