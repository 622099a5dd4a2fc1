// Stand-in for the ENOVIA kernel API (see README): a business object with its selected values.
package matrix.db;

import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject {
    private final Selected selected;

    BusinessObjectWithSelect(String id, Selected selected) {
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
}
