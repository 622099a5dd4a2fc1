/*
 * Runs a command-line batch job that fills the LastPIDAndRole attribute of SemanticRelation paths
 * with the last element physical id joined by "|" to the Role attribute. The -schema mode creates
 * the attribute and adds it to the path type. The -migration, -check and -repair modes share
 * runMigration: one read query scans the paths and writes the ids to update into per-thread list
 * files. Except in -check, a MigThread per file then reads its list back and updates the paths in
 * fixed-size transactions. A marker business object is added only after a complete, successful
 * migration.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class SRLastPIDAndRole_mxJPO {
    private static final String PATH_TYPE_NAME = "SemanticRelation";
    private static final String PATH_PIDS = "element.physicalid";
    private static final String OWNER_ID = "owner.id";
    private static final String OWNER_MODIFIED = "owner.modified";
    private static final String ROLE_ATTR_NAME = "Role";
    private static final String NEW_ATTR_NAME = "LastPIDAndRole";
    /**
     * Used both as the attribute default at schema upgrade and as the migration filter, so any
     * path still holding this value is treated as not yet migrated.
     */
    private static final String NEW_ATTR_DEFAULT_VALUE = "NA";
    private static final int TRANSACTION_SIZE_DEFAULT = 100;
    /**
     * Number of paths fetched per page by the path query iterator.
     */
    private static final int PAGE_SIZE = 50;
    private static final int MAX_ERRORS = 100;

    //**********************************************************************
    // Initialization
    //**********************************************************************
    public SRLastPIDAndRole_mxJPO(Context context, String[] args)     {}

    //**********************************************************************
    // Main program
    //**********************************************************************
    public int mxMain( Context context, String args[]) {
        try {
            // Returns 0 on success and 1 when run reports a failure.
            return run(context, args);
        } catch (Exception e) {
            System.out.println("Error in mxMain ");
            e.printStackTrace();
        }

        return 1;
    }

    private int run(Context context, String args[]) throws MatrixException {
        try {
            // Every later transaction and frame context is derived from this context, so they all
            // run under this application.
            context.setApplication("VPLM");
            int argIndex = 0;
            int limit = 0;
            // Forced to 1 in runMigration for -check, so check mode writes a single list file and
            // starts no threads.
            int threadNb = 3; // Not used in case of -check
            int transactionSize = TRANSACTION_SIZE_DEFAULT;
            String dir = System.getProperty("java.io.tmpdir");

            if (args.length > 0) {
                // The first argument selects the mode; only the list-producing modes read further
                // options.
                String modeArg = args[argIndex++];
                if (modeArg.equals("-help")) { // print help
                    help();
                } else if (modeArg.equals("-schema")) { // schema upgrade
                    runSchemaUpgrade(context);
                } else if (modeArg.equals("-migration") || modeArg.equals("-check") || modeArg.equals("-repair")) {  // get list files

                    boolean bCheck = false;
                    boolean bRepair = false;
                    if (modeArg.equals("-check")) {bCheck = true;}
                    else if (modeArg.equals("-repair")) { bRepair = true; }
                    // Each option takes the next argument as its value; a missing value or an
                    // unknown option throws, which the catch below turns into a return of 1.
                    while (argIndex < args.length) {
                        String arg = args[argIndex++];
                        if (arg.equals("-dir")) {  // dir to store the files containing the list of SR
                            if (argIndex < args.length) {
                                dir = args[argIndex++];
                            } else {
                                throw (new Exception("ERROR: -dir require a directory name"));
                            }
                        } else if (arg.equals("-thread"))    {  // nb of concurrent trhead
                            if (argIndex < args.length) {
                                // A non-numeric value makes parseInt throw NumberFormatException,
                                // which is also caught below and gives a return of 1.
                                threadNb = Integer.parseInt(args[argIndex++]);
                            } else {
                                throw (new Exception("ERROR: -thread require an integer"));
                            }
                        } else if (arg.equals("-transSize"))    { // number_of_sr_per_transaction
                            if (argIndex < args.length) {
                                transactionSize  = Integer.parseInt(args[argIndex++]);
                            } else {
                                throw (new Exception("ERROR: -transSize require an integer"));
                            }
                        } else if (arg.equals("-limit"))    {
                            if (argIndex < args.length)    {
                                limit = Integer.parseInt(args[argIndex++]);
                            } else {
                                throw (new Exception("ERROR: -limit require an integer"));
                            }
                        }
                        else {
                            throw (new Exception("ERROR: " + arg + " is not expected"));
                        }
                    }
                    // The directory is checked before runMigration creates any list file in it.
                    if (!new File(dir).isDirectory()) {
                        throw (new Exception("ERROR: " + dir + " is not a correct directory"));
                    } else {
                        runMigration(context, threadNb, dir, limit, bCheck, bRepair, transactionSize);
                    }
                } else {
                    throw (new Exception("ERROR: " + modeArg + " is not a correct mode -help for help"));
                }
            } else {
                help();
            }
        } catch (Exception e){
            e.printStackTrace();
            return 1;
        }
        return 0;
    }

    private void help(){
        String progName = getProgName();
        System.out.println("Usage:");
        System.out.println("\texec prog  " + progName + " -schema");
        System.out.println("\texec prog  " + progName + " -migration|-check|-repair  [ -dir <working directory> ] [ -thread <number of thread> ] " +
                            " [ -transSize <number Srs>  ] [-limit <number of SR to migrate> ] " );
        System.out.println("\texec prog  " + progName + " -help");
        System.out.println("Options:");
        System.out.println("\t-schema                         \tLaunch schema upgrade ");
        System.out.println("\t-migration                      \tLaunch the migration ");
        System.out.println("\t-check                          \tCheck if " + NEW_ATTR_NAME + " attribute value is consistent with SR and return id of inconsistent SR. ");
        System.out.println("\t-repair                         \tRepair  inconsistent with SR. ");
        System.out.println("\t-help                           \tPrint this help");
        System.out.println("\t-dir <working directory>        \tDirectory for SR list files[default: /tmp]");
        System.out.println("\t-thread <number of thread>      \tNumber of parallel thread used [default: 10]");
        System.out.println("\t-transSize <number Srs>      \tNumber of sr migrated per transaction used [default: " + TRANSACTION_SIZE_DEFAULT + "]" );
        System.out.println("\t-limit <number of SR >          \tMax number of SR migrate or repair  [default: no limit]" );
    }

    private String getProgName()  {
        // For this class toString gives "class SRLastPIDAndRole_mxJPO", so the second token is the
        // class name, and cutting at the last underscore yields "SRLastPIDAndRole".
        String clsname =  getClass().toString().split(" ")[1];
        int i = clsname.lastIndexOf("_");
        clsname = clsname.substring(0, i);
        return clsname;
    }

    /**
     * Create the new attribute in the model
     * @param context
     * @exception MatrixException
     */
    private void runSchemaUpgrade(Context context) throws MatrixException {
        try {
            long start = System.currentTimeMillis();

            System.out.println("Schema upgrade : this may take a while");

            // An update transaction lets both MQL statements commit together, or be aborted
            // together if the second fails.
            context.start(true);
            // Create the new attribute
            String mqlCommand = "add attribute $1 type String default '$2' ;";
            MQLCommand cmd = new MQLCommand();
            // The attribute name and default value replace $1 and $2 in the command.
            boolean res = cmd.executeCommand(context, mqlCommand, new String[] {NEW_ATTR_NAME, NEW_ATTR_DEFAULT_VALUE} );
            if (res) {
                // Add the new attribute to the SemanticRelation path type
                mqlCommand = "mod pathtype $1 add attribute $2 ;";
                cmd = new MQLCommand();
                res = cmd.executeCommand(context, mqlCommand, new String[] {PATH_TYPE_NAME, NEW_ATTR_NAME} );
                if (res) {
                    context.commit();
                    long end = System.currentTimeMillis();
                    long duration = (end - start) / 1000;
                    System.out.println("Schema upgrade: done in " + duration + " secs. ");
                } else   {
                    context.abort();
                    System.out.println("Schema upgrade failded ");
                }
            } else {
                context.abort();
                System.out.println("Schema upgrade failded ");
            }
        } catch (Exception e)    {
            System.out.println("Error in runSchemaUpgrade ");
            e.printStackTrace();
            // Aborts only when the exception left the transaction open.
            if (context.isTransactionActive()) { context.abort(); }
        }
    }

    /**
     * Check if the attribute exists in the model
     * @param context
     * @param name   - the attribute name to check
     * @return true if attribute still exists else false
     * @exception MatrixException
     */
    private boolean checkAttrExistance(Context context, String name) throws MatrixException {
        boolean bRes = false;
        try {
            // Read-only transaction; it is aborted in finally on every path because nothing is
            // written.
            context.start(false);
            String mqlCommand = "list attribute $1 ;";
            MQLCommand cmd = new MQLCommand();
            boolean res = cmd.executeCommand(context, mqlCommand, new String[] {name} );
            if (res) {
                // A textual containment test on the MQL output decides whether the attribute
                // exists.
                bRes = cmd.getResult().contains(name);
            } else {
                throw (new Exception ("ERROR: " + " list attribute failed in checkAttrExistance"));
            }

        } catch (Exception e){
            // A failure is logged and the method returns false, so runMigration stops as if the
            // attribute were missing.
            System.out.println("Error in checkAttrExistance ");
            e.printStackTrace();
        } finally {
            context.abort();
        }
        return bRes;
    }

    /**
     * Batch migration, check or repair of the LastPIDAndRole attribute of the semantic relations
     * @param context
     * @param threads   - number of threads to use
     * @param dir       - the working directory for the files listing the SRs to process
     * @param limit     - maximum number of SRs to process during the session (0 means no limit)
     * @param bCheck    - to only check for corrupted SR and do not start migration nor repair
     * @param bRepair   - repair corrupted SR
     * @param transactionSize - number of SRs processed per transaction
     * @exception MatrixException
     */
    private void runMigration(Context context, int threads, String dir, int limit, boolean bCheck, boolean bRepair, int transactionSize) throws MatrixException {
        boolean threadsSuccessFull = true;
        boolean bLimitReached = false;
        // Migration is the default when neither -check nor -repair was given.
        boolean bMigration = (!bCheck) & (!bRepair);
        PathQueryIterator pItr = null;

        String   setModeCommand = "set system inivar set $1 $2 ;";

        try {
            if (bCheck) { threads = 1; }


            // check that the attribute exists, otherwise stop
            if (!checkAttrExistance(context, NEW_ATTR_NAME)) {
                throw (new Exception ("ERROR:  " + NEW_ATTR_NAME + " does not exist. Launch schema upgrade first" ));
            }

            System.out.println("Starting " + getProgName() + " in working directory " + dir);

            // Setup the output scanned element files (one file per thread)
            String ts = Long.toString(System.currentTimeMillis());

            String     fnames[]   = new String[threads];
            BufferedWriter buffers[] = new BufferedWriter[threads];

            for (int i = 0; i < threads; i++) {
                // The thread start-up below rebuilds this same path from dir, program name, ts and
                // index, so both formats must stay identical.
                fnames[i] = dir + "/" + getProgName() + "_" + ts + "_" + i;

                File sfile = new File(fnames[i]);
                buffers[i] = new BufferedWriter(new FileWriter(sfile));
            }

            StringList ol_objectSelectable = new StringList();
            ol_objectSelectable.addElement("id");
            // Check and repair compare stored and expected values, so they need the attribute,
            // role and element ids; migration only needs each id.
            if (!bMigration) {
                ol_objectSelectable.addElement("attribute[" + NEW_ATTR_NAME + "]");
                ol_objectSelectable.addElement("attribute[" + ROLE_ATTR_NAME + "]");
                ol_objectSelectable.addElement(PATH_PIDS);
            }

            PathQuery pathQuery = new PathQuery();
            pathQuery.setPathType(PATH_TYPE_NAME);
            if (bMigration) {

                // Migration selects only paths still holding the default, so a rerun resumes with
                // the paths that earlier runs did not update.
                String whereExpression = "attribute[" + NEW_ATTR_NAME + "]" + "=='" + NEW_ATTR_DEFAULT_VALUE + "'";

                pathQuery.setWhereExpression(whereExpression);
            }
            pathQuery.setVaultPattern("vplm,vplm_archive");

            // no relationship selectables
            StringList selectables = new StringList();

            long start = System.currentTimeMillis();
            // The read transaction stays open for the whole iteration and is aborted in finally.
            context.start(false);
            // process
            pItr = pathQuery.getIterator(context, ol_objectSelectable, (short) PAGE_SIZE, selectables);

            int errors = 0;
            int seen = 0;

            // With no match in migration mode the empty files are closed and no thread is started.
            if (! pItr.hasNext() && bMigration)    {
                System.out.println( "No more SR to migrate");
                for (int i = 0; i < threads; i++) { buffers[i].close(); }
            } else {
                // The limit counts ids written to the lists, not paths scanned; with -limit 500 in
                // repair mode, scanning stops after the 500th inconsistent path, however many
                // consistent ones were seen.
                while (pItr.hasNext() && (limit == 0 || errors < limit)) {
                    seen ++;
                    // Spreads ids in blocks of transactionSize across the files in turn: with 3
                    // threads and size 100, ids 0 to 99 go to file 0, 100 to 199 to file 1, 200 to
                    // 299 to file 2 and id 300 back to file 0.
                    int bufferIndex = (errors % (threads * transactionSize))/ transactionSize;

                    PathWithSelect parSel = pItr.next();
                    boolean bUpdateSr = true;

                    if (!bMigration) {
                        String role = parSel.getSelectData("attribute[" + ROLE_ATTR_NAME + "]");
                        StringList pids = parSel.getSelectDataList(PATH_PIDS);
                        // The expected value is the last element physical id, or an empty string
                        // if there is none, then "|" and the role, for example "P3|Owner".
                        String theoricValue = (pids != null && pids.size() > 0 ? pids.get(pids.size() - 1) : "") + "|" + role;
                        String currentValue = parSel.getSelectData("attribute[" + NEW_ATTR_NAME + "]");
                        // Only a path whose stored value differs from the expected one is listed;
                        // in migration mode every path returned by the query is listed.
                        bUpdateSr = !(currentValue.equals(theoricValue));
                        if (bUpdateSr && bCheck) {
                            String id = parSel.getSelectData("id");
                            System.out.println("SR " + id + " LastPIDAndRole attribute value is incorrect");
                            System.out.println( "-- Expected value: " + theoricValue );
                            System.out.println("-- Current  value: " + currentValue );
                        }
                    }

                    if (bUpdateSr) {
                        // errors counts ids written, which drives both the file choice and the
                        // limit.
                        errors++;
                        buffers[bufferIndex].write(parSel.getSelectData("id"));
                        buffers[bufferIndex].newLine();
                    }
                    if (!bMigration) {
                        // Progress is reported every ten transactions' worth of scanned paths.
                        if ((seen % (transactionSize*10))== 0) { System.out.println( errors + "  corrupted SR over " + seen + " SR checked." ); }
                    }
                    // Flushes all files whenever the count of written ids is a whole number of
                    // rounds over the files.
                    if ((errors % (threads * transactionSize)) == 0) {
                        for (int i = 0; i < threads; i++) {
                            buffers[i].flush();
                        }
                    }
                }
                // True when the loop stopped on the limit with paths left, which later suppresses
                // the completion marker.
                bLimitReached = pItr.hasNext();


                for (int i = 0; i < threads; i++) {
                    buffers[i].flush();
                    buffers[i].close();
                }

                if (bMigration) {
                    System.out.println( errors + " SRs to be migrated " );
                } else if (bCheck) {
                    System.out.println( errors + "  corrupted SR over " + seen + " SR checked." );
                } else if (bRepair) {
                    System.out.println( errors + " SR to be repaired over " + seen + " SR checked." );
                }

                // Repair and migration both start the update threads; check only reports.
                if( !bCheck) {
                    // Set MX_PROPAGATE_MODIFY_FOR_PATH to FALSE
                    MQLCommand cmd = new MQLCommand();
                    // MX_PROPAGATE_MODIFY_FOR_PATH is set to FALSE while the threads update paths;
                    // the finally block sets it back to TRUE.
                    boolean res = cmd.executeCommand(context, true, true, setModeCommand, new String[]{"MX_PROPAGATE_MODIFY_FOR_PATH", "FALSE"});

                    if (!res) {
                        throw (new MatrixException("failed to set MX_PROPAGATE_MODIFY_FOR_PATH to FALSE"));

                    } else {
                        // Start the migration Threads
                        MigThread tabThread[] = new MigThread[threads];
                        for (int t = 0; t < threads; t++) {
                            System.out.println("Start Thread" + t);
                            // Each thread gets its own frame context so its transactions are
                            // separate from this one and from the other threads.
                            Context  ctx = context.getFrameContext("Mig_Thread_" + t);
                            tabThread[t] = new MigThread(ctx, dir + "/" + getProgName() + "_" + ts + "_" + t, t, transactionSize);
                        }
                        // check for thread end (1 sec pause)
                        boolean bAnyThreadAlive = true;
                        // Polls once a second until no thread is alive; a single failed thread
                        // clears threadsSuccessFull for good.
                        while (bAnyThreadAlive) {
                            Thread.sleep(1000L);
                            bAnyThreadAlive = false;
                            for (int t = 0; t < threads; t++) {
                                bAnyThreadAlive = bAnyThreadAlive || tabThread[t].isAlive();
                                threadsSuccessFull = threadsSuccessFull && tabThread[t].isSuccessFull();
                            }
                        }
                        int seenALL = 0;
                        for (int t = 0; t < threads; t++) {
                            // Sums the paths each thread reports as updated in committed batches.
                            seenALL += tabThread[t].getMigratedSrs();
                        }
                        long end = System.currentTimeMillis();
                        long duration = (end - start) / 1000;
                        System.out.println( seenALL + " SRs Migrated in " + duration + " secs. " );
                    }
                }
            }
            // Check mode also takes this branch, but since it forces one thread it never recurses;
            // after a multi-thread failure without a limit the whole run is repeated with one
            // thread and a fresh query.
            if (bCheck || !threadsSuccessFull) {
                System.out.println("At least one thread failed");
                if (threads > 1 && limit == 0) {
                    System.out.println( "relaunching the migration with a single thread" );
                    runMigration(context.getFrameContext("Mig_Thread_recup"), 1, dir, limit, bCheck, bRepair, transactionSize);
                }
            } else {
                System.out.println("All thread run successfully");
            }
        } catch (Exception e)    {
            threadsSuccessFull = false;
            System.out.println("Error in runMigration ");
            e.printStackTrace();
        } finally {
            // reset mode
            if (!bCheck) {
                MQLCommand cmd = new MQLCommand();
                // Restores the setting whether the run succeeded or not; a failure here throws
                // from finally and replaces any earlier exception.
                boolean res = cmd.executeCommand(context, true, true, setModeCommand, new String[]{"MX_PROPAGATE_MODIFY_FOR_PATH", "TRUE"});

                if (!res) {
                    throw (new MatrixException("failed to set MX_PROPAGATE_MODIFY_FOR_PATH  back to TRUE"));
                }
            }

            if (pItr != null) { pItr.close(); }

            // Ends the read transaction opened for the query.
            context.abort();
        }

        // The FINISHED marker object is created only after a migration that covered every
        // remaining path and had no failed thread; a failure to create it is only logged.
        if (threadsSuccessFull && bMigration && !bLimitReached) {
            MQLCommand mqlCommand = new MQLCommand();
            try {
                mqlCommand.executeCommand(context, true, true, "add bus  $1 $2 $3 policy $4 vault $5 $6 '$7' ;",
                        new String[] {"VPLMDataMigration", "SRLastPIDAndRole", "---", "VPLMDataMigration_Policy", "vplm", "VPLMsys/MigrationStatus", "FINISHED"});
            } catch (Exception e1) {
                System.out.println("Enable to create VPLMDataMigration " +
                        "SRLastPIDAndRole" + " object ");
            }
        }
    }

    /**
     * Thread class delegated to the migration of SRs. Each thread work on its own list file
     * */
    private class MigThread implements Runnable {
        /**
         * success and migratedSrs are written by the worker thread and read by runMigration's
         * polling loop.
         */
        int      threadId;
        Thread   myThread;
        Context  ctx;
        String   filePath;
        boolean  success = true;
        int      migratedSrs = 0;
        int transactionSize;

        MigThread(Context ctx, String filePath, int threadId, int transactionSize) {
            this.filePath = filePath;
            this.ctx = ctx;
            this.threadId = threadId;
            this.transactionSize = transactionSize;

            // The thread starts inside the constructor, so creating a MigThread begins processing
            // its list file at once.
            myThread = new Thread(this, "xxxx"); // Create a new, second thread
            myThread.start(); // Start the thread
        }

        public boolean isAlive(){
            return myThread.isAlive();
        }
        public boolean isSuccessFull() {
            return success;
        }
        public int getMigratedSrs() {
            return migratedSrs;
        }

        public void run() {
            try{
                long start = System.currentTimeMillis();

                File file = new File(filePath);
                // Opening the file in read mode already throws if it is absent, which the catch
                // below records as a failure.
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                String line;

                if (!file.exists()) {
                    success = false;
                    throw (new Exception("ERROR: " + filePath + "does not exists"));
                } else {
                    int count = 0;
                    String emxIds[] = new String[transactionSize];
                    while ((line = raf.readLine()) != null) {
                        int id = count % transactionSize;

                        emxIds[id] = line;
                        count++;
                        if (id == (transactionSize-1)) {
                            int nb = MigrateSRs(emxIds);
                            // A batch that returns 0 marks the whole thread as failed, but later
                            // batches are still processed.
                            success = success && (nb != 0);
                            migratedSrs += nb;
                            emxIds = new String[transactionSize];
                        }
                        if ((count % 1000) == 0){
                            long duration = (System.currentTimeMillis() - start)/1000;
                            System.out.println("Thread " + threadId + " has processed " + count + " SRs in " + duration + " secs.");
                        }
                    }
                    // Leftover ids from a partial last batch: 250 lines with size 100 give two
                    // full batches and a final batch of 50.
                    int id = count % transactionSize;
                    if (id != 0) {
                        // Only the filled slots are passed, so the batch holds no null entries.
                        int nb = MigrateSRs(Arrays.copyOfRange(emxIds, 0, id));
                        success = success && (nb != 0);
                        migratedSrs += nb;
                    }
                    raf.close();

                    System.out.println("Thread " + threadId + " has finish to process " + count + " SRs.");
                }


            } catch (Exception e){
                success = false;
                System.out.println("Error: ");
                e.printStackTrace();
            }
        }

        /**
         * Migrate a batch of SRs in one transaction
         * @param emxids  - IDs of the SRs to migrate
         * @return number of SRs migrated, 0 on failure
         * @exception MatrixException
         */

        int MigrateSRs(String emxids[]) throws MatrixException {
            Context ctxMig = null;
            int count = 0;

            try {
                // Including the running migrated count keeps the frame context name different for
                // each batch of the thread.
                ctxMig = ctx.getFrameContext("MigrateSRs_ThreadId_" + threadId + "_counter_" + migratedSrs);
                // Each batch runs in its own update transaction, so a failed batch rolls back only
                // its own paths.
                ctxMig.start(true, true, true);

                StringList selectStmts = new StringList();
                selectStmts.addElement("attribute[" + ROLE_ATTR_NAME + "]");
                selectStmts.addElement(PATH_PIDS);
                selectStmts.addElement("id");

                AttributeType newAttType = new AttributeType(NEW_ATTR_NAME);

                // The ids are sorted in place before the paths are read.
                Arrays.sort(emxids);
                PathWithSelectList pathSelectList = Path.getSelectPathData(ctxMig, emxids, selectStmts, false);
                // A size mismatch is only logged; the paths that were not returned are left
                // untouched and are not counted.
                if (pathSelectList.size() != emxids.length ) {
                    System.err.println("missing paths input list " + Arrays.toString(emxids));

                    System.err.print("selected path ");
                    for(Iterator<PathWithSelect> iterator=pathSelectList.iterator(); iterator.hasNext();)
                    {
                        PathWithSelect recPath = iterator.next();
                        System.err.print(" " + recPath.getSelectData("id"));
                    }
                    System.err.println();
                }

                for(Iterator<PathWithSelect> iterator=pathSelectList.iterator(); iterator.hasNext();)
                {
                    PathWithSelect recPath = iterator.next();

                    String role = recPath.getSelectData("attribute[" + ROLE_ATTR_NAME + "]");
                    StringList pids = recPath.getSelectDataList(PATH_PIDS);
                    String lastPid = "";
                    if (pids != null && pids.size() > 0)
                        lastPid = pids.get(pids.size() - 1);
                    // Same expected value formula as the check in runMigration, so a repaired path
                    // passes a later -check.
                    String theoricalValue = lastPid + "|" + role;

                    Attribute xAttr  = new Attribute(newAttType, theoricalValue);

                    AttributeList vaList = new AttributeList(1);
                    vaList.addElement(xAttr );

                    recPath.setAttributes(ctxMig, vaList);
                }
                ctxMig.commit();
                // The count is taken only after a successful commit; any exception before it
                // leaves count at 0.
                count = pathSelectList.size();
                ctxMig.destroy();
            } catch (Exception e)    {
                System.out.println("Error: ");
                e.printStackTrace();
            } finally {
                // A count of 0 means nothing was committed, so the transaction is aborted and the
                // context destroyed.
                if (count == 0 && ctxMig != null) { ctxMig.abort(); ctxMig.destroy(); }
                // Returning from finally discards any exception, so callers learn of a failure
                // only through a result of 0.
                return count;
            }
        }
    }
}
