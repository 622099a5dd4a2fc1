// Stand-in for the ENOVIA kernel API (see README): a row of a flat table.
package matrix.db;

public class FlatTableRow {
    public enum TableKind { MASTERKIND }
}
