// Stand-in for the 3DEXPERIENCE platform service (see README): the migration log, written through
// to another writer at each write.
package com.matrixone.plmql;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

public class DataMigrationWriter extends FilterWriter {
    public DataMigrationWriter(Writer out) {
        super(out);
    }

    @Override
    public void write(String text, int offset, int length) throws IOException {
        super.write(text, offset, length);
        flush();
    }
}
