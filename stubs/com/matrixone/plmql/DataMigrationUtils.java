// Stand-in for the 3DEXPERIENCE platform service (see README): data migration helpers.
package com.matrixone.plmql;

import matrix.db.Context;

public class DataMigrationUtils {
    /** The context's vault: vplm unless it was set. */
    public static String getDefaultVaultPattern(Context context) {
        return context.getVault();
    }
}
