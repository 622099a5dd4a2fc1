// Stand-in for the ENOVIA kernel (see README): the selected values of one object, as the
// *WithSelect classes give them.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

final class Selected {
    private final Map<String, List<String>> values;

    Selected(Map<String, List<String>> values) {
        this.values = values;
    }

    /** "" for no value; several values joined by the BEL character. */
    String data(String select) {
        return String.join("\u0007", values.getOrDefault(select, List.of()));
    }

    /** null for no value. */
    StringList list(String select) {
        List<String> selected = values.getOrDefault(select, List.of());
        return selected.isEmpty() ? null : new StringList(selected);
    }

    StringList all() {
        StringList result = new StringList();
        values.keySet().forEach(select -> result.add(data(select)));
        return result;
    }
}
