/*
 * Runs a generic data migration from the command line by handing a named implementation, batch
 * size, vault pattern and a log writer to DataMigrationProcessor. mxMain first builds the shared
 * static writer, then validateArguments fills the static settings from the arguments and prints
 * help when they are missing or invalid.
 */
import com.matrixone.plmql.DataMigrationProcessor;
import com.matrixone.plmql.DataMigrationWriter;

import java.io.IOException;

import matrix.db.Context;
import matrix.db.MatrixWriter;

public class SRMigration_mxJPO {

    private static String impl;
    private static boolean commit = true;
    private static int batchSize;
    private static String vaultPattern;

    /**
     * Must be set by mxMain before validateArguments or printHelp run, since both write through
     * it.
     */
    private static DataMigrationWriter writer = null;

    // constructor
    public SRMigration_mxJPO(){

    }

    public SRMigration_mxJPO(Context context, String args[]) throws Exception {
    }

    private static boolean validateArguments(String argv[]) throws IOException {
        boolean bValid = true;
        // Defaults are reset on each call, so settings from an earlier run do not carry over.
        impl = null;
        vaultPattern = "vplm";
        batchSize = 1024;

        // look at arguments
        for (int i = 0; i < argv.length; i++) {

            // An option is read only when a value follows it; a trailing -impl with nothing after
            // it leaves impl null and fails the check below.
            if ((i + 1 < argv.length) && (argv[i + 1] != null)) {

                // implementation
                if (argv[i].equals("-impl"))
                    impl = argv[i + 1];

                // vault pattern
                if (argv[i].equals("-vault"))
                    vaultPattern = argv[i + 1];

                // batch size
                if (argv[i].equals("-batch")) {
                    try {
                        batchSize = Integer.parseInt(argv[i + 1]);
                    } catch (NumberFormatException e) {
                        writer.write("\n\tERROR : Invalid argument:\n\t\t-batch " + argv[i + 1]);
                        bValid = false;
                    }
                }
            }

            // help
            if (argv[i].equals("-h"))
                bValid = false;

            // help
            if (argv[i].equals("-help"))
                bValid = false;
        }

        // does this have necessary args
        if (null == impl ) {
            writer.write("\n\tERROR : Missing argument:");
            writer.write("\n\t\t-impl parameter needed");
            bValid = false;
        }

        // Help is shown for an empty argument list or any invalid argument, including -h and
        // -help.
        if ((0 == argv.length) || (false == bValid)) {
            // did it request help
            printHelp();
        }
        return bValid;
    }

    private static void printHelp() throws IOException {

        writer.write( "\n\n****************************************   Data Migration Tool - HELP   ********************************************");
        writer.write( "\n\t-impl\t:  implementation to use");
        writer.write( "\n\t-vault\t: vault pattern name ");
        writer.write( "\n\t-batch\t: Size of the batch of objects to treat. Commit will happen at maximum every time the batch size is reached");
        writer.write( "\n***********************************************************************************************************************\n\n\n");
    }

    public int mxMain(Context context, String[] argv) throws Exception  {
        writer = new DataMigrationWriter(new MatrixWriter(context));
        if (validateArguments(argv)) {

            writer.write("DataMigration: Arguments number: <" + argv.length + ">\n");

            // output logging provided set of arguments
            for (int i = 0; i < argv.length; i++) {
                writer.write("\tDataMigration:   Argument[" + i + "] : <" + argv[i] + ">\n");
            }
            // commit is always true here, so every batch is committed.
            DataMigrationProcessor.run(context, impl , batchSize, commit, writer, vaultPattern);
            return 0;
        }
        // Returns 2 when the arguments were rejected and nothing was run.
        return 2;
    }
}
