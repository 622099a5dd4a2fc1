// Stand-in for the 3DEXPERIENCE platform service (see README): the data migration processor. It
// visits the business objects of the vaults in batches for the named implementation and logs them;
// the implementations themselves are the platform's.
package com.matrixone.plmql;

import java.io.IOException;

import matrix.db.Context;
import matrix.db.MatrixWriter;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DataMigrationProcessor {
    private final DataMigrationWriter writer = new DataMigrationWriter(new MatrixWriter(null));
    private String impl;
    private String vaultPattern;
    private int batchSize = 1024;

    public DataMigrationWriter getWriter() {
        return writer;
    }

    /** -impl NAME (required), -vault PATTERN, -batch SIZE; false on -h, -help or anything else. */
    public boolean validateArguments(String[] args) {
        impl = null;
        for (int i = 0; i < args.length; i++) {
            if (i + 1 < args.length && args[i].equals("-impl")) {
                impl = args[++i];
            } else if (i + 1 < args.length && args[i].equals("-vault")) {
                vaultPattern = args[++i];
            } else if (i + 1 < args.length && args[i].equals("-batch")) {
                batchSize = Integer.parseInt(args[++i]);
            } else {
                return false;
            }
        }
        return impl != null;
    }

    public int run(Context context) throws MatrixException, IOException {
        return run(context, impl, batchSize, true, writer,
                vaultPattern != null ? vaultPattern : DataMigrationUtils.getDefaultVaultPattern(context));
    }

    public static int run(Context context, String impl, int batchSize, boolean commit, DataMigrationWriter writer,
            String vaultPattern) throws MatrixException, IOException {
        writer.write("DataMigration: implementation <" + impl + "> on vaults <" + vaultPattern + ">\n");
        Query query = new Query();
        query.setVaultPattern(vaultPattern);
        int total = 0;
        int batch = 0;
        context.start(true);
        try (QueryIterator objects = query.getIterator(context, new StringList("id"), (short) batchSize)) {
            while (objects.hasNext()) {
                objects.next();
                total++;
                if (++batch == batchSize || !objects.hasNext()) {
                    writer.write("DataMigration: batch of " + batch + " objects\n");
                    batch = 0;
                    if (commit) {
                        context.commit();
                        context.start(true);
                    }
                }
            }
        }
        context.commit();
        writer.write("DataMigration: " + total + " objects migrated\n");
        return 0;
    }
}
