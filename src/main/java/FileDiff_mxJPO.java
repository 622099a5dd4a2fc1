/*
 * Compares two files byte for byte with Commons IO. Returns 0 if equal, 1 if different, and 2
 * unless exactly two paths are given.
 */
import java.io.File;

import matrix.db.Context;

import org.apache.commons.io.FileUtils;

public final class FileDiff_mxJPO {

    public static int mxMain(Context context, String[] args) throws Exception
    {
    	if (args.length != 2) {
            return 2;
    	}
		String sFirstFile = args[0];
		String sSecondFile = args[1];
    	if (FileUtils.contentEquals(new File(sFirstFile), new File(sSecondFile))) {
    		return 0;
    	}
    	return 1;
    }
}
