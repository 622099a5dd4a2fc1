// Stand-in for the 3DEXPERIENCE platform service (see README): the PLM dictionary.
package com.matrixone.plmql.cmd.unicorn.dictionary;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public interface IPLMDicoServices {
    /** True when the database holds a relationship of that name. */
    static boolean isPLMTypeMappedOnRel(Context context, String type) throws MatrixException {
        return !MQLCommand.exec(context, "list relationship $1", new String[] { type }).isEmpty();
    }
}
