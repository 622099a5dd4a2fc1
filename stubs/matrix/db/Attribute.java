// Stand-in for the ENOVIA kernel API (see README): an attribute value.
package matrix.db;

public class Attribute {
    private final AttributeType type;
    private final String value;

    public Attribute(AttributeType type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return type.getName();
    }

    public String getValue() {
        return value;
    }
}
