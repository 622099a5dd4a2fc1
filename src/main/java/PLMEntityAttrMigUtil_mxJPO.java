import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Utility to deactivate or reactivate the unique keys which use a VPLMatt/PLMEntity/ attribute.
 * <P>
 * <OL>
 * <LI>-deactivateuk disables the enabled unique keys using a VPLMatt/PLMEntity/ attribute and logs
 *     their definition (enabled, name, type, relationship, attributes) into programs named
 *     UKDeactivationLog[UKName].
 * <LI>-reactivateuk reads back the log programs; if the logged unique key has a relationship, its
 *     VPLMatt/PLMEntity/ attributes are replaced by the corresponding VPLMatt/PLMInstance/ attributes.
 *     The unique key is enabled again if it was enabled before, and the log program is removed.
 * </OL>
 * Run with argument -h for full syntax details</P>
 */
public class PLMEntityAttrMigUtil_mxJPO {
    
    static class Impl
    {
        private static final int UNDEFINED = 0;
        private static final int DEACTIVATEUK = 1;
        private static final int REACTIVATEUK = 2;
        
        private static final String OLD_ATT_PREFIX = "VPLMatt/PLMEntity/";
        private static final String NEW_ATT_PREFIX = "VPLMatt/PLMInstance/";
        
        private static final String PROG_PREFIX = "UKDeactivationLog";
        
        
        private boolean trace = false;
        private int mode = UNDEFINED;
        
        private Impl() {}
        
        /**
         * Writes a trace message to the standard output stream if the trace boolean is true.
         * Indentation is used to make the traces showing a chain of execution structured.
         * @param depth level of indentation to use
         * @param message passed to be written
         */
        private void trace(int depth, String message)
        {
            if (this.trace)
            {
                String indent;
                // Depths below 1 or above 5 use the deepest indent.
                switch (depth) {
                case 1: indent = "# -- TRACE: "; break;
                case 2: indent = "# -- TRACE:   "; break;
                case 3: indent = "# -- TRACE:     "; break;
                case 4: indent = "# -- TRACE:       "; break;
                case 5: indent = "# -- TRACE:         "; break;
                default: indent = "# -- TRACE:           "; break;
                }
                // Each line of a multi-line message gets its own prefix.
                String[] lines = message.split("\n");
                for (int i = 0; i < lines.length; i++)
                {
                    System.out.println(indent + lines[i]);
                }
            }
        }
        
        /**
         * Node of the nested structure built from a TCL dump
         */
        private static class ParseElem
        {
            ParseElem parent;
            List<ParseElem> subElem = new ArrayList<>();
            String value = null;
            
            ParseElem() { this.parent = null; }
            ParseElem(ParseElem parent)
            {
                this.parent = parent;
                parent.subElem.add(this);
            }
            
            /**
             * Walks down by child index from this node. An index out of range throws
             * IndexOutOfBoundsException. A node that has children returns null.
             */
            String value(int...path)
            {
                ParseElem cur = this;
                for (int j = 0; j  < path.length; j++) cur = cur.subElem.get(path[j]);
                return cur.value;
            }
            List<ParseElem> subElem(int...path)
            {
                ParseElem cur = this;
                for (int j = 0; j  < path.length; j++) cur = cur.subElem.get(path[j]);
                return cur.subElem;
            }
            void setValue(String value)
            {
                this.value = value;
            }
        }
        
        
        /**
         * Execute a MQL and returns the result. An exception is generated in case of MQL problem
         * @param ctx the context to use
         * @param orderFirstPart order to execute
         * @param arg arguments for the command beginning at $1
         * @return the trimmed result of the command
         * @throws MatrixException on error/exception
         */
        private String executeMQL( Context ctx
                                 , String  orderFirstPart
                                 , String... arg
                                 ) throws MatrixException
        {
            trace(1, "executeMQL: order:  " + orderFirstPart);
            for (int j = 0 ; j < arg.length; j++) {
                trace(1, "executeMQL:   v" + j + " = " + arg[j]);
            }
            String res;
            MQLCommand order = new MQLCommand();
            boolean status = order.executeCommand(ctx, orderFirstPart, arg);
            // Both the status and the error text are checked, so that MQL internal errors are not
            // missed.
            if ((order.getError().length() == 0) && status) {
                // The result is trimmed, so whitespace around the dump is removed before parsing.
                res = order.getResult().trim();
                trace(1, "executeMQL: result: " + res);
            } else {
                throw new MatrixException("Execution failure for: " + orderFirstPart + " -> " + order.getError().trim());
            }
            
            return res;
        }
        
        /**
         * Converts a string which could contain TCL elements to a ParseElem nested object hierarchy.
         */
        private ParseElem tclTokenize(String dumpRes)
        {
            // Delimiters come back as tokens, so braces and backslashes can be told apart from
            // text. Spaces are not delimiters, so they stay inside values.
            StringTokenizer st = new StringTokenizer(dumpRes, "{}\\", true);
            
            // The root gets one child per top-level braced group, that is, one per listed object.
            // Text outside any brace is never stored.
            ParseElem rootElem = new ParseElem(); 
            ParseElem curElem = rootElem;
            StringBuffer curValue = new StringBuffer();
            boolean escape = false;
            while (st.hasMoreTokens()) {
                String curToken = st.nextToken();
                // A backslash makes the next token literal, so an escaped brace neither opens nor
                // closes a group.
                if (escape) {
                    curValue.append(curToken);
                    escape = false;
                } else if ("{".equals(curToken)) {
                    // Text gathered before an opening brace, such as separating spaces, is
                    // discarded.
                    curValue.setLength(0);
                    curElem = new ParseElem(curElem);
                } else if ("}".equals(curToken)) {
                    // Only leaf groups keep a value. For a group with children, the text between
                    // them is dropped and the value stays null. Example: "{{a} {b}}" gives one
                    // node with two leaves, "a" and "b".
                    if (curElem.subElem.isEmpty())
                        curElem.setValue(curValue.toString());
                    curElem = curElem.parent;
                    curValue.setLength(0);
                } else if ("\\".equals(curToken)) {
                    escape = true;
                } else {
                    curValue.append(curToken);
                }
            }
            
            return rootElem;
        }

        
        /**
         * Converts a VPLMatt/PLMEntity/<suffix> into a VPLMatt/PLMInstance/<suffix> - Raises a MatrixException if the name is not of this format
         */
        private String oldAttToNewAtt(String oldAtt) throws MatrixException
        {
            if (oldAtt.startsWith(OLD_ATT_PREFIX)) {
                return NEW_ATT_PREFIX + oldAtt.substring(OLD_ATT_PREFIX.length());
            }
            throw new MatrixException("Unexpected Attribute " + oldAtt);
        }
        
        /**
         * returns the subset of attributes starting with VPLMatt/PLMEntity/
         */
        private List<String> extractPLMEntityAttribute(List<String> attNames) 
        {
            List<String> res = new ArrayList<>();
            for (String att: attNames) {
                if (att.startsWith(OLD_ATT_PREFIX)) {
                    res.add(att);
                }
            }
            return res;
        }


        /**
         * Implements the deactivation of the UK that fit the following criteria:
         * - are enabled or use a relationship
         * - use at least one VPLMatt/PLMEntity/ attribute
         * and logs them to a program with relevant properties so that
         * the deactivation can be reverted with the proper set of attributes
         */
        private void runUKDeactivation(Context ctx) throws Exception
        {
            // Each unique key comes back as one braced group holding five braced lists in select
            // order. The index variables below must follow that order.
            String mqlRes = executeMQL(ctx, "list uniquekey $1 select $2 $3 $4 $5 $6 dump tcl", "*"
                                          , "name", "enabled", "type", "relationship", "attribute");
            
            ParseElem ukParse = tclTokenize(mqlRes);
            int nameIdx = 0;
            int enabledIdx = 1;
            int typeIdx = 2;
            int relationshipIdx = 3;
            int attributeIdx = 4;
            for (int p = 0, sz = ukParse.subElem().size(); p < sz; p++) {
                // Index 0 takes the first value of each selected list. Attributes are read as a
                // whole list just below.
                String      ukName = ukParse.value(p, nameIdx, 0);
                String      ukEnabledBefore = ukParse.value(p, enabledIdx, 0);
                String      ukTypeBefore = ukParse.value(p, typeIdx, 0);
                String      ukRelationshipBefore = ukParse.value(p, relationshipIdx, 0);
                List<String> ukAttributesBefore = new ArrayList<>();
                for (int q = 0, qsz = ukParse.subElem(p, attributeIdx).size(); q < qsz; q++) {
                    ukAttributesBefore.add(ukParse.value(p, attributeIdx, q));
                }
                boolean isPLMEntityAttrBef = extractPLMEntityAttribute(ukAttributesBefore).size() > 0;
                
                // NO PROCESSING: for _mxTNR_ or UNIQUEKEYS which do not have VPLMatt/PLMEntity attribute
                if (!"mxTNR".equalsIgnoreCase(ukName) && isPLMEntityAttrBef)
                {
                    // Only the exact string "TRUE" counts as enabled. The raw value is logged
                    // unchanged, and reactivation applies the same test.
                    boolean ukEnabledBeforeTF = "TRUE".equals(ukEnabledBefore);

                    // DEACTIVATE and LOG THE UKs that use at least one VPLMatt/PLMEntity/ attribute and: are enabled or use a relationship
                    boolean isThereSomeDeactivationToDo = isPLMEntityAttrBef && ukRelationshipBefore.length() > 0;
                    if (ukEnabledBeforeTF) {
                        System.out.println(">> disable uniquekey \"" + ukName + "\"");
                        // Disabling and logging run in the single write transaction opened by
                        // main, so a later failure rolls back both.
                        executeMQL(ctx, "disable uniquekey $1", ukName);
                    }
                    // A disabled key with a relationship is logged too, so that reactivation can
                    // still swap its attributes.
                    if (ukEnabledBeforeTF || isThereSomeDeactivationToDo) {
                        // The name is the prefix followed by the key name, matching the prefix
                        // pattern that reactivation lists.
                        String progName = PROG_PREFIX + ukName;
                        StringBuffer attVal = new StringBuffer();
                        for (String someAtt: ukAttributesBefore) {
                            attVal.append(someAtt).append(",");
                        }
                        // Drops the trailing comma: ["A","B"] gives "A,B", and an empty list gives
                        // "".
                        if (attVal.length() > 0) attVal.setLength(attVal.length()-1);
                        
                        executeMQL( ctx, "add program $1 property $2 value $3 property $4 value $5 property $6 value $7 property $8 value $9 property $10 value $11"
                                  , progName, "uk.enabled", ukEnabledBefore, "uk.name", ukName, "uk.type", ukTypeBefore, "uk.relationship", ukRelationshipBefore
                                  , "uk.attributes", attVal.toString());
                    }
                }
            }
        }

        /**
         * Implements the transformation of the UKs based on the last deactivated and logged UKs
         */
        private void runUKReactivation(Context ctx) throws Exception
        {
            // Only programs whose name starts with the log prefix are read. The six selects fix
            // the indexes below.
            String mqlRes = executeMQL(ctx, "list program $1 select $2 $3 $4 $5 $6 $7 dump tcl", PROG_PREFIX + "*"
                                          , "name", "property[uk.name].value", "property[uk.enabled].value"
                                          , "property[uk.type].value", "property[uk.relationship].value", "property[uk.attributes].value");
            
            ParseElem ukParse = tclTokenize(mqlRes);
            int progNameIdx = 0;
            int ukNameIdx = 1;
            int enabledIdx = 2;
            int typeIdx = 3;
            int relationshipIdx = 4;
            int attributesIdx = 5;
            for (int p = 0, sz = ukParse.subElem().size(); p < sz; p++) {
                String      progName    = ukParse.value(p, progNameIdx, 0);
                String      ukName      = ukParse.value(p, ukNameIdx, 0);
                String      ukEnabledBefore = ukParse.value(p, enabledIdx, 0);
                String      ukTypeBefore    = ukParse.value(p, typeIdx, 0);
                String      ukRelationshipBefore = ukParse.value(p, relationshipIdx, 0);
                String      attributes  = ukParse.value(p, attributesIdx, 0);
                List<String> ukAttributesBefore = new ArrayList<>();
                // The logged list is split back on commas. An empty value yields one empty string,
                // which matches no prefix.
                for (String s: attributes.split(",")) {
                    ukAttributesBefore.add(s);
                }
                List<String> ukAttPLMEntBefore = extractPLMEntityAttribute(ukAttributesBefore);
                boolean isPLMEntityAttrBef = ukAttPLMEntBefore.size() > 0;

                boolean ukEnabledBeforeTF = "TRUE".equals(ukEnabledBefore);
                // Attributes are swapped only for keys logged with a relationship. Keys without
                // one are only re-enabled.
                if (isPLMEntityAttrBef && ukRelationshipBefore.length() > 0) {
                    StringBuffer cmd = new StringBuffer();
                    cmd.append("mod uniquekey \"").append(ukName).append("\"");
                    
                    for (String s: ukAttPLMEntBefore) {
                        cmd.append(" rem attribute \"").append(s).append("\"");
                        cmd.append(" add attribute \"").append(oldAttToNewAtt(s)).append("\"");
                    }
                    // The quoted form is only printed. The command actually run below passes every
                    // name as a $n argument.
                    System.out.println(">> " + cmd);
                    List<String> arg = new ArrayList<>();
                    int idx = 0;
                    cmd.setLength(0);
                    // Placeholders are numbered in the same order as arg is filled. Example: two
                    // old attributes give "mod uniquekey $1 rem attribute $2 add attribute $3 rem
                    // attribute $4 add attribute $5".
                    cmd.append("mod uniquekey $" + (++idx));
                    arg.add(ukName);
                    
                    for (String s: ukAttPLMEntBefore) {
                        cmd.append(" rem attribute $" + (++idx));
                        arg.add(s);
                        cmd.append(" add attribute $" + (++idx));
                        // Cannot throw here, since ukAttPLMEntBefore holds only names with the old
                        // prefix.
                        arg.add(oldAttToNewAtt(s));
                    }
                    
                    executeMQL(ctx, cmd.toString(), arg.toArray(new String[arg.size()]));
                }
                // The key is modified while still disabled and is only enabled afterwards.
                if (ukEnabledBeforeTF) {
                    System.out.println(">> enable uniquekey \"" + ukName + "\"");
                    executeMQL(ctx, "enable uniquekey $1", ukName);
                }
                // The log program is deleted last, in the same transaction. It therefore stays
                // after any failure, and the key is processed again on the next run.
                executeMQL(ctx, "del program $1", progName);
            }
        }
        

        /**
         * runs the function according to the mode
         * @throws Exception to indicate that the execution failed
         */
        private void run(Context ctx) throws Exception
        {
            // UNDEFINED does nothing. scanArgs throws before this point when no mode is set and
            // help was not asked.
            switch(this.mode) {
                case DEACTIVATEUK:
                    runUKDeactivation(ctx);
                    break;
                case REACTIVATEUK:
                    runUKReactivation(ctx);
                    break;
                default:
                    break;
            }
        }
        
        /**
         * scan the arguments to select the mode, set the level of traces and select the algorithm to execute
         * @return true if the program has to start
         */
        private boolean scanArgs(String[] args) throws Exception
        {
            boolean run = true;
            
            for (int i = 0; i < args.length; i++) {
                if ("-verbose".equals(args[i]) || "-v".equals(args[i])) {
                    this.trace = true;
                } else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
                    System.out.println("Syntax: PLMEntityAttrMigUtil [-v|-verbose] [-h|-help] {-deactivateuk|-reactivateuk}");
                    // Help disables the run and the mode requirement. Later arguments are still
                    // checked, and an invalid one still throws.
                    run = false;
                } else if ("-deactivateuk".equals(args[i]) && (this.mode == UNDEFINED)) {
                    this.mode = DEACTIVATEUK;
                } else if ("-reactivateuk".equals(args[i]) && (this.mode == UNDEFINED)) {
                    this.mode = REACTIVATEUK;
                } else {
                    throw new Exception("Invalid argument \"" + args[i] + "\"; syntax is Syntax: PLMEntityAttrMigUtil [-v|-verbose] [-h|-help] {-deactivateuk|-reactivateuk}");
                }
            }
            // When not running help, one mode flag is required.
            if (this.mode == UNDEFINED && run) throw new Exception("Invalid arguments; syntax is Syntax: PLMEntityAttrMigUtil [-v|-verbose] [-h|-help] {-deactivateuk|-reactivateuk}");
            
            return run;
        }

        /**
         * Actual main function: scans the arguments and runs the selected mode in a write transaction
         * @throws Exception in case of error. Abort is called if the run fails
         */
        private int main(Context ctx, String[] args) throws Exception
        {
            boolean go = scanArgs(args);
            
            if (go) {
                try {
                    // Opens a write transaction, so everything run does is committed or aborted as
                    // one unit.
                    ctx.start(true);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    throw ex;
                }
                try {
                    try {
                        run(ctx);
                        ctx.commit();
                    } catch (Exception ex) {
                        // An abort failure is ignored so that the original exception is the one
                        // printed and rethrown.
                        try {ctx.abort();} catch (Exception ex2) {/* ignore */}
                        ex.printStackTrace(System.err);
                        throw ex;
                    }
                } catch (Throwable t) {
                    throw t;
                }
            }
            
            return 0;
        }
     }
    
    public PLMEntityAttrMigUtil_mxJPO(Context ctx, String[] args) {}
    
    /**
     * Main entry point
     * @return 0; errors are reported as exceptions
     */
    public int mxMain(Context ctx, String[] args) throws Exception
    {
        return (new Impl()).main(ctx, args);
    }
}
