import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Migrates targeted vaults to pathvault mode if needed and marks the migration in a Marker so that the MQL is not played again.
 */
public class PathVaultMigration_mxJPO
{
    static class Impl {
        private static final String ATT          = "VPLMsys/MigrationStatus";
        private static final String ATT_SEL      = "attribute[" + ATT + "]";
        private static final String TYPE_NAME    = "VPLMDataMigration";
        private static final String REV_VAL      = "---";
        private static final String VAULT_NAME   = "vplm";
        private static final String POL_NAME     = "VPLMDataMigration_Policy";
        
        private final Context      context;
        private final String       markerName;
        private final List<String> vaultList;
        
        Impl(Context context, String markerName, List<String> vaultList) {
            this.context   = context;
            this.markerName= markerName;
            this.vaultList = vaultList;
        }
        
        /**
         * Returns true if MX_IS_MULTI_TENANT_SYSTEM is True otherwise false
         * 
         * @return a boolean stating whether the system is multi-tenant
         * @throws Exception
         */
        private boolean checkCloudEnvironment() throws Exception
        {
            return "true".equalsIgnoreCase(Environment.getValue(context, "MX_IS_MULTI_TENANT_SYSTEM"));
        }
        
        /**
         * Starts/Commits a RO transaction and finds out if the marker indicates that the ongoing migration has already been made.
         * 
         * @return True if the migration has already been completed
         * @throws Exception in case of business failure (incompatible content) or database or regular execution exception
         */
        private boolean checkMarker() throws Exception
        {
            // A read-only transaction, committed before the marker is created in its own write
            // transaction.
            context.start(false);
            Query query = new Query();
            query.setVaultPattern("*");
  	        query.setBusinessObjectType(TYPE_NAME);
  	        query.setBusinessObjectName(markerName);
  	        query.setBusinessObjectRevision(REV_VAL);
  	        
  	        boolean found = false;
  	        // Only the first matching marker is examined.
  	        try (QueryIterator qry_it = query.getIterator(context, new StringList(ATT_SEL), (short)1)) {
  	            if (qry_it.hasNext()) {
  	                found = true;
  	                String attVal = qry_it.next().getSelectData(ATT_SEL);
  	                // Any other value, such as an ON_GOING never finalized, stops the run before
  	                // any vault is touched again.
  	                if (!"FINISHED".equals(attVal)) {
  	                    throw new Exception("found invalid marker value \"" + attVal + "\"");
  	                }
  	            }
  	        }
  	        context.commit();
            return found;
        }
        
        /**
         * Starts/Commits a write transaction and creates a marker for the migration so that it is not be repeated
         * 
         * @return a new marker as BusinessObject (useful for update which does not require to redo another query)
         * @throws MatrixException in case of database or regular execution exception
         */
        private BusinessObject createMarker() throws MatrixException
        {
            // Committed before any vault is touched. ON_GOING therefore stays in the database if
            // migration fails, and the next run stops in checkMarker.
            context.start(true);
  	        BusinessObject boId = null;
  	        
            AttributeList attList = new AttributeList();
  	        attList.add(new Attribute(new AttributeType(ATT), "ON_GOING"));
  	        boId = new BusinessObject(TYPE_NAME, markerName, REV_VAL, VAULT_NAME);
  	        boId.create(context, POL_NAME, null, attList);

            context.commit();
  	        return boId;
        }
        
        /**
         * Start/Commit a write transaction and mark the marker as FINISHED 
         * 
         * @param boId the marker to update
         * @throws MatrixException in case of database or regular execution exception
         */
        private void finalizeMarker(BusinessObject boId) throws MatrixException
        {
            context.start(true);
            AttributeList attList = new AttributeList();
            attList.add(new Attribute(new AttributeType(ATT), "FINISHED"));
            boId.setAttributeValues(context, attList);
            boId.update(context);
            context.commit();
        }

        /**
         * Executes an MQL command. Checks the order execution status as well as the error output
         * (so that MQL internal errors are not missed) and throws a MatrixException in case of standard or internal error.
         * @param command the MQL to execute (without the trailing ;\n)
         * @param argv the arguments that can be used within expressions starting with $1 .. $x
         * @return the MQL execution result
         * @throws MatrixException in case of any error (standard or internal)
         */
        private String execMql(String command, String... argv) throws MatrixException
        {
            MQLCommand mql = new MQLCommand();
            boolean status = mql.executeCommand(context, command, argv);
            if (! status || mql.getError().length() > 0) {
                throw new MatrixException(mql.getError().trim());
            }
            return mql.getResult();
        }
        
        /**
         * migrate one vault from hierarchy model to pathvault model using the appropriate MQLs
         * @param vaultName
         * @throws Exception
         */
        private void migrateVault(String vaultName) throws Exception
        {
            // Must match the dump separator passed to print vault and the split below.
            String SEP = ",";
            String     modVaultPathVaultMql      = "mod vault $1 pathvault";
            String     modVaultPathVaultNoTsMql  = "mod vault $1 pathvault pathvaultindexspace $2";
            String     modVaultPathVaultNoIsMql  = "mod vault $1 pathvault pathvaulttablespace $2";
            String     modVaultPathVaultNoTsIsMql= "mod vault $1 pathvault pathvaulttablespace $2 pathvaultindexspace $3";

            String rawRes = execMql("print vault $1 select $2 $3 $4 $5 dump $6", vaultName, "name", "tablespace", "indexspace", "pathvault.name", SEP).trim();
            // Limit -1 keeps trailing empty fields: "v1,,," gives four fields, with empty
            // tablespace, indexspace and pathvault name. A value containing a comma changes the
            // count and ends in the error below.
            String[] fields = rawRes.split(SEP, -1);
            if (fields.length == 3 || fields.length == 4) {
                String name = fields[0];
                String ts   = fields[1];
                String is   = fields[2];
                // With three fields there is no pathvault name, and the vault is treated as not
                // yet migrated.
                String pathVault = fields.length > 3 ? fields[3] : "";

                DateFormat df = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
                if (pathVault.isEmpty()) {
                    try {
                        // The four branches cover every mix of empty and non-empty tablespace and
                        // indexspace. An empty one is left out of the command.
                        if (ts.isEmpty() && is.isEmpty()) {
                            System.out.println("\n*** " + df.format(new Date()) + " run: mod vault " + vaultName + " pathvault");
                            execMql(modVaultPathVaultMql, vaultName);
                        } else if (ts.isEmpty() && ! is.isEmpty()) {
                            System.out.println("\n*** " + df.format(new Date()) + " run: mod vault " + vaultName + " pathvault pathvaultindexspace " + is);
                            execMql(modVaultPathVaultNoTsMql, vaultName, is);
                        } else if (! ts.isEmpty() && is.isEmpty()) {
                            System.out.println("\n*** " + df.format(new Date()) + " run: mod vault " + vaultName + " pathvault pathvaulttablespace " + ts);
                            execMql(modVaultPathVaultNoIsMql, vaultName, ts);
                        } else if (! ts.isEmpty() && ! is.isEmpty()) {
                            System.out.println("\n*** " + df.format(new Date()) + " run: mod vault " + vaultName + " pathvault pathvaulttablespace " + ts + " pathvaultindexspace " + is);
                            execMql(modVaultPathVaultNoTsIsMql, vaultName, ts, is);
                        }
                    } catch (Exception ex) {
                        throw new Exception("Migration FAILED (IMPORTANT: since pathvault migration is not reentrant,"
                                + " any new migration try will require the DB to be restored first)", ex);
                    }
                } else if (pathVault.equals("PathVault_" + vaultName)) {
                    System.out.println("\n*** vault " + vaultName + " already in pathvault mode -> skipping");
                } else {
                    System.out.println("\n*** " + vaultName + "'s pathvault name is '" + pathVault + "'");
                    throw new Exception("Found pathvault migration for '" + vaultName + "' has already been previously attempted and did not complete successfully. Pathvault migration is not reentrant. (IMPORTANT: since pathvault migration is not reentrant,"
                            + " any migration retry will require the DB to be restored first)");
                }
                // Also printed when the vault was skipped.
                System.out.println("\n*** " + df.format(new Date()) + " done: mod vault " + vaultName);
            } else {
                throw new Exception("Unexpected 'print vault' result : [[" + rawRes + "]]");
            }
        }

        private void run() throws Exception
        {
            
            if (checkMarker()) {
                System.out.println("\n*** Marker " + markerName + " already in DB with proper status -> nothing to migrate");
                return;
            }
            BusinessObject marker = createMarker();
            
            boolean forceOffSqlTrace = false;
            try {
                // In a multi-tenant system no vault is changed, but the marker is still finalized
                // below, so later runs stop at checkMarker.
                if (checkCloudEnvironment()) {
                    System.out.println("\n*** Cloud environment -> nothing to migrate");
                } else {
                    String[] traceLines = execMql("print trace").split("\n");
                    for (int i = 0; i < traceLines.length; i++) {
                        // A trace line with "type = " after its first character and without "SQL"
                        // sets the flag and switches SQL tracing on.
                        if (traceLines[i].indexOf("type = ") > 0 && traceLines[i].indexOf("SQL") < 0) {
                            forceOffSqlTrace = true;
                            execMql("trace type $1 $2", "SQL", "on");
                        }
                    }
                    
                    
                    for (String vaultName: vaultList) {
                        migrateVault(vaultName);
                    }
                }
            } finally {
                // Switched off only when this run switched it on, including when a vault migration
                // throws.
                if (forceOffSqlTrace) {
                    execMql("trace type $1 $2", "SQL", "off");
                }
            }
            
            // Reached only after every vault succeeded. An exception leaves the marker ON_GOING.
            finalizeMarker(marker);
        }
    }

    /**
     * Main entry point
     * 
     * @param context the matrix context
     * @param args the marker name followed by the names of the vaults to migrate
     * @return an error code. An error trace is issued in case of error  
     */
    public int mxMain (Context context, String[] args) throws Exception
    {
        int status = 0;
        
        try {
            // A missing marker name throws ArrayIndexOutOfBoundsException, which is caught and
            // gives status 1. The remaining arguments are vault names, migrated in the order
            // given.
            String markerName = args[0];
            
            List<String> vaultList = new ArrayList<>();
            for (int idx = 1; idx < args.length; idx++) {
                vaultList.add(args[idx]);
            }
            (new Impl(context, markerName, vaultList)).run();
            
        } catch (Exception except) {
            // Failures are reported through status 1 and a stack trace, not rethrown.
            status = 1;
            except.printStackTrace(System.err);
            // Each step commits its own transaction, so only one left open by a failing step is
            // aborted. Abort errors are ignored.
            if (context.isTransactionActive()) {
                try {context.abort();} catch (Exception ignore) {/* ignore */}
            }
        }
        
        
        return status;
    }

}
