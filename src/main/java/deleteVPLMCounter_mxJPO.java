/*
 * Deletes every VPLMCounter business object of revision --- in the vplm vault inside one update
 * transaction with history off. The deletions are bracketed by a VPLMDataMigration
 * VPLMCounterRemoval marker object, whose VPLMsys/MigrationStatus attribute is STARTED when
 * created and set to FINISHED after the deletions. Start time, end time and duration are printed.
 * Any failure is logged with its stack trace, the context is aborted and the exception is
 * rethrown.
 */
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.TransactionParameters;

public final class deleteVPLMCounter_mxJPO
{
    private static final String VAULT = "vplm";

    private static final String ATTRIBUTE_NAME = "name";

    private static final String COUNTER_BO_TYPE = "VPLMCounter";

    private static final String COUNTER_BO_REVISION = "---";

	private PrintStream ps =  System.out;
    
    public int mxMain(matrix.db.Context iContext, String[] iArgs) throws Exception {
    	try (TransactionParameters.SelfClosingTransaction transaction = TransactionParameters.getParams().update().setHistoryOff().start(iContext)){
			ps.println("\nStart Time :"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			Instant startTime = Instant.now();
			String currentCounter = "";
			try {
				MQLCommand mql = new MQLCommand();
				// The marker is created first, so if that fails the run stops before any counter
				// is removed.
				mql.executeCommand(iContext,
										true,
										true,
										"add bus $1 $2 $3 policy $4 vault $5 $6 \'$7\' ;",
										new String[]{"VPLMDataMigration",									/*START--------- Cleaning counters ---------START*/
													"VPLMCounterRemoval",
													"---",
													"VPLMDataMigration_Policy",
													"vplm",
													"VPLMsys/MigrationStatus",
													"STARTED"
										});
			}catch(Exception e){
				System.out.println("Unable to create VPLMDataMigration VPLMCounterRemoval object");
				throw e;
			}
			
			// Counters are fetched 32 per page with only their name selected; the name feeds the
			// error message.
			try (QueryIterator counterIterator =
					QueryParams.getParams().setVaultPattern(VAULT)
											.setTypePattern(COUNTER_BO_TYPE)
											.setRevisionPattern(COUNTER_BO_REVISION)
											.setPageSize(32)
											.setSelectStatements(new String[] { ATTRIBUTE_NAME })
											.exec(iContext)){
				while (counterIterator.hasNext()) {
					final BusinessObjectWithSelect counter = counterIterator.next();
					// Kept so the error message names the counter being handled; it stays empty if
					// the query fails before the first one.
					currentCounter = counter.getSelectData(ATTRIBUTE_NAME);
					counter.remove(iContext);
				}
			}catch(Exception e){
				System.out.println("Unable to delete VPLMCounters [VPLMCounter "+currentCounter+" "+COUNTER_BO_REVISION+"]");
				throw e;
			}
			
			try {
				MQLCommand mql = new MQLCommand();
				// Reached only after the loop has removed every counter the query returned.
				mql.executeCommand(iContext,
										true,
										true,
										"mod bus $1 $2 $3 $4 \'$5\' ;",									/*END--------- Cleaning counters ---------END*/
										new String[]{"VPLMDataMigration",
													"VPLMCounterRemoval",
													"---",
													"VPLMsys/MigrationStatus",
													"FINISHED"
										});
			}catch(Exception e){
				System.out.println("Unable to modify VPLMDataMigration VPLMCounterToFlattable object");
				throw e;
			}
			Instant endTime = Instant.now();
			ps.println("\nEnd Time :"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			ps.println("deleteVPLMCounter ended in "+Duration.between(startTime, endTime));
		}catch(Exception e) {
			ps.println("\nEnd Time :"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			ps.println("deleteVPLMCounter ended with error");
			e.printStackTrace(ps);
			// Aborts the transaction on the context before the exception is rethrown.
			iContext.abort();
			throw e;
		}
		return 0;
    }
}
