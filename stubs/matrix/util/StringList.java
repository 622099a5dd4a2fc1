// Stand-in for the ENOVIA kernel API (see README): a list of strings.
package matrix.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

public class StringList extends Vector<String> {
    private static final long serialVersionUID = 1L;

    public StringList() {
    }

    public StringList(int capacity) {
        super(capacity);
    }

    public StringList(String value) {
        add(value);
    }

    public StringList(Collection<String> values) {
        super(values);
    }

    public static StringList create(String[] values) {
        return new StringList(Arrays.asList(values));
    }
}
