/*
 * Checks the migration arguments with a DataMigrationProcessor. If they pass, it logs each
 * argument through the processor's writer and runs the migration, returning its result. Invalid
 * arguments are echoed to standard output with exit code 2. Any exception gives exit code 1, with
 * the stack trace on standard error.
 */
import com.matrixone.plmql.DataMigrationProcessor;
import com.matrixone.plmql.DataMigrationWriter;

import matrix.db.Context;

public class DataMigration_mxJPO {

	public DataMigration_mxJPO() {
		super();
	}

	public DataMigration_mxJPO(Context context, String[] args) throws Exception {
		super();
	}

    public int mxMain(Context context, String[] args)
        throws Exception
    {
    	int iExitCode = 0;

    	DataMigrationProcessor oDataMigration = new DataMigrationProcessor();
    	DataMigrationWriter oRoutingWriter = oDataMigration.getWriter();
    	
    	try {
        
    		if (true == oDataMigration.validateArguments(args)) {
    		
    			oRoutingWriter.write("DataMigration: Arguments number: <" + args.length + ">\n");
    			for (int index = 0; index < args.length; index++) {
    				oRoutingWriter.write("\tDataMigration:   Argument[" + index + "] : <" + args[index] + ">\n");
    			}
    				
    			// The processor's own result becomes the exit code; only the invalid-argument and
    			// exception paths set fixed codes.
    			iExitCode = oDataMigration.run(context);

    		} else {
    			System.out.print("\n\n********************* Data Migration Failed: invalid argument name or value  **********************");
    			System.out.print("\n\nDataMigration: Arguments number: <" + args.length + ">");
    			for (int index = 0; index < args.length; index++) {
    				// The brackets around each value make leading or trailing spaces in an
    				// argument visible.
    				System.out.print("\nDataMigration:   Argument[" + index + "] : >" + args[index] + "<");
    			}
    			System.out.print("\n\n***************************************************************************************************\n");
    			iExitCode = 2;
    		}
        
    	} catch (Exception ex) {

    		iExitCode = 1;
    		ex.printStackTrace(System.err);
    	}

    	
    	return iExitCode;

    }

}
