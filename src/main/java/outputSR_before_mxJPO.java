/*
 * Dumps every relationship of type VPLMrel/VPMSemanticRelation to a file or to standard output,
 * one pipe-separated line per relationship, optionally stopping after a given count. mxMain parses
 * the arguments and builds a relationship query. The query's select list fixes where each value
 * sits in the result vector. mxMain reads the results inside a transaction and writes each record
 * in a fixed field order. The multi-valued target attributes are pipe-separated lists that
 * printPath splits and prints as a bracketed path of tuples, one per target, with
 * convertSynchroStampToUUID padding short proxy stamps to 32 characters.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * This program can output every SR relations in the DB
 */

public final class outputSR_before_mxJPO {

    // PARAM
    // 0: name of the output file. If none => System.out
    // 1: optional limit on the number of relations printed. If none => all
    private static final int PARAM_OUTPUT_FILE = 0;
    private static final int PARAM_LIMIT = 1;

    /**
     * Select expressions for the query. Each value comes back from getSelectValues at the position
     * where its expression was added to the select list in mxMain, so adding or reordering a
     * constant needs matching changes to both the sels.add calls and the elementAt indices.
     */
    private static final String sel_Owner = "to.physicalid";
    private static final String sel_RoleSemantics = "attribute[VPLMatt/VPMSemanticRelation/C_RoleSemantics]";
    private static final String sel_Semantics = "attribute[VPLMatt/VPMSemanticRelation/V_Semantics]";
    private static final String sel_AppIndex = "attribute[VPLMatt/VPMSemanticRelation/V_AppIndex]";
    private static final String sel_Role = "attribute[VPLMatt/VPMSemanticRelation/V_Role]";
    private static final String sel_IDRel = "attribute[VPLMatt/VPMSemanticRelation/C_IDRel]";
    private static final String sel_PrivateData = "attribute[VPLMatt/VPMSemanticRelation/V_PrivateData]";
    private static final String sel_TargetPIDs = "attribute[VPLMatt/VPMSemanticRelation/V_TargetPIDs]";
    private static final String sel_TargetLIDs = "attribute[VPLMatt/VPMSemanticRelation/V_TargetLIDs]";
    private static final String sel_TargetMIDs = "attribute[VPLMatt/VPMSemanticRelation/V_TargetMIDs]";
    private static final String sel_TargetTypes = "attribute[VPLMatt/VPMSemanticRelation/V_TargetTypes]";
    private static final String sel_ProxyStamps = "attribute[VPLMatt/VPMSemanticRelation/V_ProxyStamps]";
    private static final String sel_ProxyStampRelevancies = "attribute[VPLMatt/VPMSemanticRelation/V_ProxyStampRelevancies]";
    private static final String sel_OutOfScopes = "attribute[VPLMatt/VPMSemanticRelation/V_OutOfScopes]";

    // Interface data for SR v2
    private static final String sel_SyncDomain = "attribute[VPLMatt/ItfForSRQuadruplet/V_SyncDomain]";
    private static final String sel_SyncSpec = "attribute[VPLMatt/ItfForSRQuadruplet/V_SyncSpec]";
    private static final String sel_SyncValue = "attribute[VPLMatt/ItfForSRQuadruplet/V_SyncValue]";

    /**
     * Arguments are positional: giving a limit also requires giving the output file name, because
     * the limit is only read from the second slot. The limit is parsed before the try block, so a
     * non-numeric value throws NumberFormatException out of mxMain before any output is opened or
     * any transaction is started.
     */
    public static void mxMain(Context context, String[] args) throws Exception {

        int limit = -1;
        boolean limitEnabled = false;
        // Separates the fields of a record; the same pipe also delimits the values inside the
        // target list attributes, which printPath prints with commas instead.
        String separator = "|";
        String endLine = "\n";
        if (args.length > PARAM_LIMIT) {
            limitEnabled = true;
            limit = Integer.parseInt(args[PARAM_LIMIT]);
        }

        RelationshipQueryIterator iter = null;
        PrintStream out = System.out;

        try {
            if (args.length > PARAM_OUTPUT_FILE) {
                System.out.println("\nPrint to file " + args[PARAM_OUTPUT_FILE]);
                // The file is opened inside the try, so a failure to open it is caught while out
                // is still System.out; the error message then goes to the console and close is
                // skipped.
                out = new PrintStream(new FileOutputStream(args[PARAM_OUTPUT_FILE]));
            }

            // Limit the scope of the request.
            RelationshipQuery query = new RelationshipQuery();
            query.setRelationshipType("VPLMrel/VPMSemanticRelation");

            StringList sels = new StringList();

            // -- Parameters of the relationship
            // Owner object
            sels.add(sel_Owner);
            // VPMSemanticRelation attributes
            sels.add(sel_RoleSemantics);
            sels.add(sel_Semantics);
            sels.add(sel_AppIndex);
            sels.add(sel_Role);
            sels.add(sel_IDRel);
            sels.add(sel_PrivateData);
            sels.add(sel_TargetPIDs);
            sels.add(sel_TargetLIDs);
            sels.add(sel_TargetMIDs);
            sels.add(sel_TargetTypes);
            sels.add(sel_ProxyStamps);
            sels.add(sel_ProxyStampRelevancies);
            sels.add(sel_OutOfScopes);

            // Interface data for SR v2
            sels.add(sel_SyncDomain);
            sels.add(sel_SyncSpec);
            sels.add(sel_SyncValue);

            StringList relPattern = new StringList(0);
            boolean getPrevious = false;

            // Starts a transaction; the success path ends it with commit after the loop, and the
            // catch block ends it with abort.
            context.start(getPrevious);

            // get the results
            iter = query.getIterator(context, sels, (short) 20, relPattern);

            // With a limit, the loop runs at most that many times: a limit of 2 prints two records
            // and stops once limit reaches 0, and a limit of 0 or below prints none. Without a
            // limit, limit still decrements from -1, which has no effect because limitEnabled is
            // false.
            while (iter.hasNext() && (!limitEnabled || limit > 0))
            {
                limit--;
                RelationshipWithSelect rel = iter.next(); // 'next' object
                Vector selectValues = rel.getSelectValues();

                // Get all needed values
                String owner = (String) selectValues.elementAt(0);
                String roleSemantics = (String) selectValues.elementAt(1);
                String semantics = (String) selectValues.elementAt(2);
                String appIndex = (String) selectValues.elementAt(3);
                String role = (String) selectValues.elementAt(4);
                String idRel = (String) selectValues.elementAt(5);
                String privateData = (String) selectValues.elementAt(6);
                String targetPIDs = (String) selectValues.elementAt(7);
                String targetLIDs = (String) selectValues.elementAt(8);
                String targetMIDs = (String) selectValues.elementAt(9);
                String targetTypes = (String) selectValues.elementAt(10);
                String proxyStamps = (String) selectValues.elementAt(11);
                String proxyStampRelevancies = (String) selectValues.elementAt(12);
                String outOfScopes = (String) selectValues.elementAt(13);

                // Interface data for SR v2
                String syncDomain = (String) selectValues.elementAt(14);
                String syncSpec = (String) selectValues.elementAt(15);
                String syncValue = (String) selectValues.elementAt(16);

                // Write the file ! Each information is separated by a pipe
                out.print("owner:");
                out.print(owner);
                out.print(separator);

                out.print("IDRel:");
                out.print(idRel);
                out.print(separator);

                out.print("Role:");
                out.print(role);
                out.print(separator);

                out.print("Semantics:");
                out.print(semantics);
                out.print(separator);

                out.print("RoleSemantics:");
                out.print(roleSemantics);
                out.print(separator);

                out.print("Path:");
                printPath(out, owner, idRel, targetPIDs, targetLIDs, targetMIDs, targetTypes, proxyStamps,
                        proxyStampRelevancies, outOfScopes);
                out.print(separator);

                out.print("PrivateData:");
                out.print(privateData);
                out.print(separator);

                // Interface data for SR v2
                out.print("SRv2[D:");
                out.print(syncDomain);
                out.print(",S:");
                out.print(syncSpec);
                out.print(",V:");
                out.print(syncValue);
                out.print("]");
                out.print(endLine);
                // Flushing after each record keeps every completed line in the output even if a
                // later record throws.
                out.flush();
            }
            iter.close();
            context.commit();
            // System.out is never closed; only a stream opened on the named file is closed.
            if (out != System.out) {
                out.close();
            }
        } catch (Exception e) {
            // The error text goes to whichever stream is active, so with a file argument it lands
            // in the file after the records already written, followed by a blank line.
            out.print(e.getMessage());
            out.print(endLine);
            out.print(endLine);
            out.flush();
            if (out != System.out) {
                out.close();
            }
            if (iter != null) {
                iter.close();
            }
            context.abort();
            e.printStackTrace();
        } finally {
            // Runs whenever the iterator was created, even if the try or catch block already
            // closed it.
            if (iter != null) {
                iter.close();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // //////////////////////// PRIVATE FUNCTIONS ////////////////////////
    // ///////////////////////////// ///////////////////////////////

    // Print all references of the path.
    private static void printPath(PrintStream out, String owner, String idRel,//
            String targetPIDs, String targetLIDs, String targetMIDs, String targetTypes,//
            String proxyStamps, String proxyStampRelevancies, String outOfScopes) {
    	
    	// Each list attribute is split on a literal pipe; Pattern.split drops trailing empty
    	// fields, so a list ending in a pipe yields fewer entries than it has separators.
    	Pattern pat = Pattern.compile("\\|");
    	String pTargetPIDs[] = pat.split(targetPIDs);
    	String pTargetLIDs[] = pat.split(targetLIDs);
    	String pTargetMIDs[] = pat.split(targetMIDs);
    	String pTargetTypes[] = pat.split(targetTypes);
    	String pProxyStamps[] = pat.split(proxyStamps);
    	String pProxyStampRelevancies[] = pat.split(proxyStampRelevancies);
    	String pOutOfScopes[] = pat.split(outOfScopes);

        // Set the length of the final path
        int lenPath = pTargetPIDs.length;

        String proxyStamp;
        String proxyStampRelevance;
        String outOfScope;
        String pTargetType;
        int firstSlash;

        // The PID list alone sets the tuple count, and the other lists are indexed by it without a
        // length check. The path is printed as [L:n. followed by n tuples; for two PIDs it reads
        // [L:2.(T,p1,l1,m1,stamp1,TRUE,s1),(T,p2,l2,m2,stamp2,FALSE,s2)].
        out.print("[L:");
    	out.print(lenPath);
    	out.print(".");
        
        try {
            for (int i = 0; i < lenPath; i++) {
                out.print("(");

                pTargetType = pTargetTypes[i];
                // Only the part after the first slash is printed: ns/Type gives Type; with no
                // slash, indexOf returns -1 and substring(0) prints the whole string.
                firstSlash = pTargetType.indexOf("/");
                out.print(pTargetType.substring(firstSlash + 1));
                out.print(",");

                out.print(pTargetPIDs[i]);
                out.print(",");

                out.print(pTargetLIDs[i]);
                out.print(",");

                out.print(pTargetMIDs[i]);
                out.print(",");

                proxyStamp = convertSynchroStampToUUID(pProxyStamps[i]);
                out.print(proxyStamp);
                out.print(",");

                proxyStampRelevance = pProxyStampRelevancies[i];
                // Only the exact string 1 prints TRUE; any other value prints FALSE.
                if (proxyStampRelevance.equals("1")) {
                    out.print("TRUE");
                } else {
                    out.print("FALSE");
                }
                out.print(",");

                outOfScope = pOutOfScopes[i];
                out.print(outOfScope);

                out.print(")");
                // Adds a comma between tuples but none after the last one.
                if (i < lenPath - 1) {
                    out.print(",");
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reached when some list has fewer entries than the PID list; tuples already printed
            // stay in the output, this diagnostic follows them, and the closing bracket below is
            // still printed.
            out.print("ArrayIndexOutOfBoundsException  for " + " Owner = ");
            out.print(owner);
            out.print(" IDRel = ");
            out.print(idRel);
            out.print(" (Length = ");
            out.print(lenPath);
            out.print(" (PIDs = ");
            out.print(targetPIDs);
            out.print(")");
            out.print("\n\n");
            out.flush();
        }
        out.print("]");
    }

    // Pad a synchro stamp shorter than 32 chars up to 32 chars:
    // with 'F' replacing the leading '-' when negative, with 'A' otherwise.
    private static final String convertSynchroStampToUUID(String pSynchroStamp) {
        String lUUIDSynchroStamp = null;
        int i;

        final int lSynchroStampLength = pSynchroStamp.length();

        // Stamps of 32 characters or more are returned as they are, so every result has at least
        // 32 characters.
        if (lSynchroStampLength < 32) {
            final boolean lFromNegative = pSynchroStamp.startsWith("-");
            final StringBuffer lSynchroStampXBuffer = new StringBuffer(32);

            if (lFromNegative) {
                // The loop runs 33 minus length times because the dropped minus sign frees one
                // place: -12 has length 3 and gets 30 F characters plus 12, which is 32 in total.
                for (i = 0; i <= 32 - lSynchroStampLength; i++) {
                    lSynchroStampXBuffer.append("F");
                }
                lSynchroStampXBuffer.append(pSynchroStamp.substring(1));
            } else {
                // The stamp 12 has length 2 and gets 30 A characters in front of it, which is 32
                // in total.
                for (i = 0; i < 32 - lSynchroStampLength; i++) {
                    lSynchroStampXBuffer.append("A");
                }
                lSynchroStampXBuffer.append(pSynchroStamp);
            }
            lUUIDSynchroStamp = lSynchroStampXBuffer.toString();
        } else {
            lUUIDSynchroStamp = pSynchroStamp;
        }
        return lUUIDSynchroStamp;
    }

}
