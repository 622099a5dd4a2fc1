/*
 * Scans the admin objects and some business objects of an MQL database for references written in
 * the former naming form, meaning a VPLM prefix, a '/' or '@', a name and optionally an attribute.
 * For each such reference it writes an MQL order that would rewrite it, without applying the
 * order. mxMain hands each run to Impl.main, which parses options, opens files and runs one check
 * method per object kind. Each check lists objects through executeMQL and parses the Tcl reply
 * with tclTokenize. It then feeds parallel value columns to a GenericFixer, which calls
 * fixExpression and prints a comment and an order for every changed row. Warnings and errors
 * collect in shared lists that dumpReport prints at the end.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;

/**
 * JPO entry class. Its constructor keeps nothing, and mxMain hands each run to a fresh Impl, so
 * report lists, PLMEntity matches and stream settings never carry over between runs.
 */
public class NewNamingImpactHelper_mxJPO
{
    
    /**
     * Holds all state of one run: the compiled patterns, the exempt-name set, the warning and
     * error lists, the PLMEntity matches and the three print streams. main sets the streams up
     * before any check writes to them.
     */
    static class Impl
    {

        /**
         * Kind of admin object a value came from. fixExpression only treats Rule and Relationship
         * differently, writing PLMEntity attributes as PLMInstance ones for them; every other kind
         * takes the default path.
         */
        private enum AdminobjectKind { Policy, Rule, Expression, Form, Table, Query, Command, Menu, Type, Relationship };
        
        /**
         * Selects what AccessUserFixer writes in the user slot of an access order: the keyword
         * public, the keyword owner, or user followed by the quoted user name.
         */
        private enum UserAccessKind { Public, Owner, User };
        
        
        /**
         * constructor.
         */
        Impl()
        {
            // compile patterns for text parsing
            formerNamePattern = Pattern.compile("(VPLMatt|VPLMitf|VPLMpac|VPLMrel|VPLMsys|VPLMtyp|VPLMuk)[/@]([a-zA-Z0-9_.-]+)(?:[/@]([a-zA-Z0-9_.-]+))?");
            // The pattern above matches a VPLM prefix, a '/' or '@', a name and an optional second
            // separator with an attribute; VPLMatt/T/A gives the groups VPLMatt, T and A. This one
            // splits a trigger definition such as CreateCheck:prog(a b). Its greedy event group
            // backs off so that Action, Check or Override can match right before the colon, which
            // gives Create, Check, prog and a b.
            triggerDefPattern = Pattern.compile("([A-Z][A-Za-z]*)(Action|Check|Override):([^(]+)\\(([^)]+)\\)");
            
            // fill noMappingChange
            String[] regularNamingChange = new String[]
            {
                    "VPLMatt/ItfForSRQuadruplet/V_SyncDomain",
                    "VPLMatt/ItfForSRQuadruplet/V_SyncSpec",
                    "VPLMatt/ItfForSRQuadruplet/V_SyncValue",
                    "VPLMatt/ObjectHistoryRecord/DerivedFromLOGICALID",
                    "VPLMatt/ObjectHistoryRecord/DerivedFromMAJORID",
                    "VPLMatt/ObjectHistoryRecord/DerivedFromPHYSICALID",
                    "VPLMatt/ObjectHistoryRecord/DerivedFromTYPE",
                    "VPLMatt/ObjectHistoryRecord/OWNERLOGICALID",
                    "VPLMatt/ObjectHistoryRecord/OWNERMAJORID",
                    "VPLMatt/ObjectHistoryRecord/OWNERPHYSICALID",
                    "VPLMatt/ObjectHistoryRecord/OWNERTYPE",
                    "VPLMatt/ObjectHistoryRecord/TARGETLOGICALID",
                    "VPLMatt/ObjectHistoryRecord/TARGETMAJORID",
                    "VPLMatt/ObjectHistoryRecord/TARGETPHYSICALID",
                    "VPLMatt/ObjectHistoryRecord/TARGETTYPE",
                    "VPLMatt/ObjectHistoryRecord/V_DataAsStream",
                    "VPLMatt/TransactionHistoryRecord/ACTIONLOGICALID",
                    "VPLMatt/TransactionHistoryRecord/ACTIONMAJORID",
                    "VPLMatt/TransactionHistoryRecord/ACTIONPHYSICALID",
                    "VPLMatt/TransactionHistoryRecord/ACTIONTYPE",
                    "VPLMatt/TransactionHistoryRecord/CESTAMP",
                    "VPLMatt/TransactionHistoryRecord/COMMENT",
                    "VPLMatt/TransactionHistoryRecord/V_ORG",
                    "VPLMatt/TransactionHistoryRecord/V_PROJECT",
                    "VPLMatt/TransactionHistoryRecord/V_USER",
                    "VPLMatt/UserFact/Order",
                    "VPLMatt/UserFact/Status",
                    "VPLMatt/UserFact/UserData",
                    "VPLMatt/UserFact/UserFactName",
                    "VPLMatt/VPMPathElement/C_AttrName",
                    "VPLMatt/VPMPathElement/C_HashNext1",
                    "VPLMatt/VPMPathElement/C_HashNext2",
                    "VPLMatt/VPMPathElement/C_HashPrev1",
                    "VPLMatt/VPMPathElement/C_HashPrev2",
                    "VPLMatt/VPMPathElement/C_IsRelevant",
                    "VPLMatt/VPMPathElement/C_ProxyStamp",
                    "VPLMatt/VPMPathElement/C_TargetLogicalID",
                    "VPLMatt/VPMPathElement/C_TargetOid",
                    "VPLMatt/VPMPathElement/C_TargetType",
                    "VPLMatt/VPMSemanticRelation/C_AppIndex",
                    "VPLMatt/VPMSemanticRelation/C_IDRel",
                    "VPLMatt/VPMSemanticRelation/C_LinkedIdRel",
                    "VPLMatt/VPMSemanticRelation/C_PrivateData",
                    "VPLMatt/VPMSemanticRelation/C_Role",
                    "VPLMatt/VPMSemanticRelation/C_RoleSemantics",
                    "VPLMatt/VPMSemanticRelation/C_Semantics",
                    "VPLMatt/VPMSemanticRelation/V_AppIndex",
                    "VPLMatt/VPMSemanticRelation/V_HashReverseTargetMIDs",
                    "VPLMatt/VPMSemanticRelation/V_HashReverseTargetPIDs1",
                    "VPLMatt/VPMSemanticRelation/V_HashReverseTargetPIDs2",
                    "VPLMatt/VPMSemanticRelation/V_HashTargetMIDs",
                    "VPLMatt/VPMSemanticRelation/V_HashTargetPIDs1",
                    "VPLMatt/VPMSemanticRelation/V_HashTargetPIDs2",
                    "VPLMatt/VPMSemanticRelation/V_IDRel",
                    "VPLMatt/VPMSemanticRelation/V_OutOfScopes",
                    "VPLMatt/VPMSemanticRelation/V_PrivateData",
                    "VPLMatt/VPMSemanticRelation/V_ProxyStampRelevancies",
                    "VPLMatt/VPMSemanticRelation/V_ProxyStamps",
                    "VPLMatt/VPMSemanticRelation/V_Role",
                    "VPLMatt/VPMSemanticRelation/V_SRAttributeName",
                    "VPLMatt/VPMSemanticRelation/V_Semantics",
                    "VPLMatt/VPMSemanticRelation/V_TargetLIDs",
                    "VPLMatt/VPMSemanticRelation/V_TargetMIDs",
                    "VPLMatt/VPMSemanticRelation/V_TargetPIDs",
                    "VPLMatt/VPMSemanticRelation/V_TargetTypes",
                    "VPLMatt/WorkspaceMappingEntry/CESTAMP",
                    "VPLMatt/WorkspaceMappingEntry/INDESIGN",
                    "VPLMatt/WorkspaceMappingEntry/LOGICALID",
                    "VPLMatt/WorkspaceMappingEntry/MAJORID",
                    "VPLMatt/WorkspaceMappingEntry/PHYSICALID",
                    "VPLMatt/WorkspaceMappingEntry/P_LOGICALID",
                    "VPLMatt/WorkspaceMappingEntry/P_MAJORID",
                    "VPLMatt/WorkspaceMappingEntry/P_PHYSICALID",
                    "VPLMatt/WorkspaceMappingEntry/P_TYPE",
                    "VPLMatt/WorkspaceMappingEntry/STATUS",
                    "VPLMatt/WorkspaceMappingEntry/TYPE",
                    "VPLMatt/WorkspaceMappingTable/P_WLOGICALID",
                    "VPLMatt/WorkspaceMappingTable/P_WMAJORID",
                    "VPLMatt/WorkspaceMappingTable/P_WPHYSICALID",
                    "VPLMatt/WorkspaceMappingTable/P_WTYPE",
                    "VPLMatt/WorkspaceMappingTable/WLOGICALID",
                    "VPLMatt/WorkspaceMappingTable/WMAJORID",
                    "VPLMatt/WorkspaceMappingTable/WPHYSICALID",
                    "VPLMatt/WorkspaceMappingTable/WTYPE",
                    "VPLMitf/ItfForSRQuadruplet",
                    "VPLMrel/ObjectHistoryRecord",
                    "VPLMrel/PLMConnection/V_Owner",
                    "VPLMrel/PLMPort/V_Owner",
                    "VPLMrel/VPMPathElement/C_Owner",
                    "VPLMrel/VPMSemanticRelation",
                    "VPLMrel/VPMSemanticRelation/C_PathElements",
                    "VPLMrel/WorkspaceMappingEntry",
                    "VPLMsys/AutoNamingValue",
                    "VPLMsys/MigrationStatus",
                    "VPLMtyp/TransactionHistoryRecord",
                    "VPLMtyp/UserFact",
                    "VPLMtyp/VPMPathElement",
                    "VPLMtyp/VPMSemanticRelation",
                    "VPLMtyp/WorkspaceMappingTable",
            };
            // Each exempt identity is stored in both separator forms, so VPLMtyp/UserFact and
            // VPLMtyp@UserFact are both left alone. fixExpression compares the whole matched text,
            // so a type entry does not cover a match that also carries an attribute part.
            for(int i=0; i < regularNamingChange.length; ++i) {
                noMappingChange.add(regularNamingChange[i]);
                noMappingChange.add(regularNamingChange[i].replace('/', '@'));
            }
        }

        
        ////////////////////////////////////////////////////////////////////////////
        // utility services
        ////////////////////////////////////////////////////////////////////////////

        private boolean trace = false;
        /**
         * Writes only when verbose mode is on. Indent levels 1 to 5 get growing padding after the
         * '# -- TRACE:' prefix, and any other level, including 0 or a negative one, gets the
         * widest padding. A multi-line message is split so that each line carries the prefix.
         */
        private void trace(int indent, String message) {
            if (this.trace) {
                String indentedHeader;
                switch(indent) {
                case 1: {
                    indentedHeader = "# -- TRACE: ";
                    break;
                }
                case 2: {
                    indentedHeader = "# -- TRACE:   ";
                    break;
                }
                case 3: {
                    indentedHeader = "# -- TRACE:     ";
                    break;
                }
                case 4: {
                    indentedHeader = "# -- TRACE:       ";
                    break;
                }
                case 5: {
                    indentedHeader = "# -- TRACE:         ";
                    break;
                }
                default: {
                    indentedHeader = "# -- TRACE:           ";
                    break;
                }
                }
                String[] messageTable = message.split("\n");
                for (int i = 0; i < messageTable.length; ++i) {
                    writeToTrace(indentedHeader + messageTable[i] + "\n");
                }
            }
        }

        /**
         * Records an error for the final report and echoes it to the trace. Any logged error makes
         * main return 1.
         */
        private void logError(String message) {
            trace(1, "ERROR: " + message);
            errorList.add(message);
        }

        /**
         * Records a warning for the final report. Warnings are printed but do not change main's
         * return code.
         */
        private void logWarning(String message) {
            trace(1, "WARNING: " + message);
            this.warningList.add(message);
        }

        /**
         * Prints warnings first, then errors. An empty list prints a single '# NO WARNING' or '#
         * NO ERROR' line. Otherwise a count header such as '# 2 ERRORS:' comes first, then one '#
         * ERROR[1/2]: ...' line per entry. Any further lines of a multi-line message are each
         * prefixed with '# '.
         */
        private void dumpReport() {
            List<String>[] lists = new List[] { this.warningList, this.errorList };
            String[] msgType = new String[] { "WARNING", "ERROR" };
            for (int j=0; j < 2; ++j) {
                List<String> list = lists[j];
                String type = msgType[j];
                int max = list.size();
                if (max == 0) {
                    this.writeToReport("\n# NO " + type + "\n");
                } else {
                    this.writeToReport("\n# " + max + " " + type + "S:\n");
                    for (int i=0; i < max; ++i) {
                        String[] messageTable = list.get(i).split("\n");
                        this.writeToReport("# " + type + "[" + (i+1) + "/" + max + "]: " + messageTable[0] + "\n");
                        for (int k=1; k < messageTable.length; ++k) {
                            this.writeToReport("# " + messageTable[k] + "\n");
                        }
                    }
                }
            }
        }

        /**
         * Report text goes to the report stream and also to the output stream when that is a
         * different object, such as a file opened by -o, so the summary also ends the file of
         * generated orders. Each writer returns this so calls can be chained.
         */
        private Impl writeToReport(String s) { this.reportStream.print(s); if (this.reportStream != this.outputStream) this.outputStream.print(s); return this; }
        private Impl writeToOutput(String s) { this.outputStream.print(s); return this; }
        private Impl writeToTrace(String s) { this.traceStream.print(s); return this; }

        /**
         * Copies origin, putting escapechar before every char listed in a and before every ISO
         * control char such as a newline. The control char itself is kept, not turned into a
         * letter code. With a backslash as escape char and a backslash and a double quote listed,
         * the input a"b yields a\"b and a\b yields a\\b.
         */
        private static String _escape(String origin, char escapechar, char[] a) {
            StringBuffer sb = new StringBuffer(origin.length() + 10);
            int max = origin.length();
            for (int i=0; i < max; ++i) {
                char c = origin.charAt(i);
                if (!Character.isISOControl(c)) {
                    for (int k=0; k < a.length; ++k) {
                        if (c == a[k]) {
                            sb.append(escapechar);
                            break;
                        }
                    }
                }
                else  {
                    sb.append(escapechar);
                }
                sb.append(c);
            }
            return sb.toString();
        }

        /**
         * Quotes a value for an MQL order: backslashes and double quotes are escaped, then the
         * whole text is wrapped in double quotes. P1 becomes "P1", a"b becomes "a\"b", and an
         * empty string becomes a pair of quotes.
         */
        private static String normalize(String s) {
            return "\"" + _escape(s, '\\', new char[] { '\\', '\"'}) + "\"";
        }
        
        /**
         * Runs one MQL command and returns its trimmed result. A non-empty error text or a false
         * status raises MatrixException carrying the command and the error. That aborts the
         * calling check, and through main's catch it also stops every later check.
         */
        private String executeMQL(matrix.db.Context context, String mqlOrder)
            throws matrix.util.MatrixException
        {
            trace(4, "executeMQL: order:  " + mqlOrder );
            matrix.db.MQLCommand mqlCmd = new matrix.db.MQLCommand();
            boolean statusMql = mqlCmd.executeCommand(context, mqlOrder);
            if (mqlCmd.getError().length() != 0 || !statusMql) {
                throw new matrix.util.MatrixException("Execution failure for: " + mqlOrder + " -> " + mqlCmd.getError().trim());
            }
            // The parameter is reused to hold the trimmed result, which is both traced and
            // returned.
            mqlOrder = mqlCmd.getResult().trim();
            trace(4, "executeMQL: result: " + mqlOrder );
            return mqlOrder;
        }

        /**
         * Node of the tree built by tclTokenize. Only a node closed without children gets a value;
         * a node with children keeps value null, and the root never gets one.
         */
        private static class ParseElem {
            ParseElem parent;
            List<ParseElem> subElem;
            String value;
            
            ParseElem() {
                this.subElem = new ArrayList<ParseElem>();
                this.value = null;
                this.parent = null;
            }
            /**
             * Links itself into the parent's child list, so child order equals the order of the
             * opening braces in the text.
             */
            ParseElem(ParseElem parent) {
                this.subElem = new ArrayList<ParseElem>();
                this.value = null;
                this.parent = parent;
                parent.subElem.add(this);
            }
            
            /**
             * Walks down by child index, one index per level, and returns the reached node's
             * value; with no indices it returns this node's own value. An index past the end
             * throws IndexOutOfBoundsException. value(i, 0, 0) reads record i, selectable 0 and
             * its first entry.
             */
            String value(int... path) {
                ParseElem elem = this;
                for (int i=0; i < path.length; ++i) {
                    elem = elem.subElem.get(path[i]);
                }
                return elem.value;
            }
            /**
             * Same walk as value, but returns the child list of the reached node. Callers pass
             * these lists straight to the fixers as value columns.
             */
            List<ParseElem> subElem(int... path) {
                ParseElem elem = this;
                for (int i=0; i < path.length; ++i) {
                    elem = elem.subElem.get(path[i]);
                }
                return elem.subElem;
            }
            void setValue(String value) {                
                this.value = value;
            }
        }
        
        /**
         * Builds a tree from a Tcl list reply by tracking brace depth only. Spaces are not
         * separators, so the text inside a brace pair stays one leaf, and {t p} becomes a leaf
         * with value 't p'. Text at a level that also has child braces is dropped: '{' clears the
         * pending word, and '}' keeps it only for a childless node.
         */
        private ParseElem tclTokenize(String s) {
            // in :
            //     TCL-list       ::= record | EOF
            //     record         ::= record-word+
            //     record-word    ::= word | list-word
            //     list-word      ::= ’{’ word ‘}’
            //     word           ::= char*
            //     char           ::= unescaped_char | escaped_char
            //     unescaped_char ::= <any char except ‘}’, ‘{’ and ‘\’>
            //     escaped_char   ::= ’\’ <any char>
            //
            //
            // out :
            //     TCL-list-normalized ::= tcl-record*
            //     tcl-record          ::= tcl-record-word+
            //     tcl-record-word     ::= '{' tcl-record '}'
            //                           | tcl-record-word-leaf
            //                           | <empty string>
            //     tcl-record-word-leaf= word
            //
            // example:
            //     in :   {{{t p {b3 r} }} {{t p} {b4 r}} { {a b {}} {iso-8879\} latin1} type}
            //     out:                   
            //         { 
            //           {
            //             {
            //               t p
            //               {
            //                 b3 r
            //                 <empty>
            //               }
            //             }
            //           }
            //           {
            //             { 
            //               t p
            //               {
            //                 b4 r
            //               }
            //             }
            //           }
            //           {
            //             { 
            //               {
            //                 a b 
            //                 <empty>
            //               }
            //               {
            //                 iso-8879} latin1
            //               }
            //               type
            //             }
            //           }
            //         }
            StringTokenizer st = new StringTokenizer(s, "{}\\", true);
            ParseElem root = new ParseElem(); // root of the list of normalized tcl-record
            ParseElem elem = root;
            StringBuffer word = new StringBuffer();
            // Set by a backslash token. The next token is then appended literally, so \} adds a
            // closing brace to the word instead of closing a node. Tokens between delimiters are
            // whole runs of text, so a backslash before plain text appends that whole run.
            boolean backslash = false;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (backslash) {
                    word.append(token);
                    backslash = false;
                }
                else if("{".equals(token)) {
                    // Text gathered before an opening brace belongs to no node and is discarded;
                    // the new child becomes the current node.
                    word.setLength(0);
                    elem = new ParseElem(elem);
                }
                else if("}".equals(token)) {
                    // A node that had children keeps value null, and its trailing text, such as
                    // spaces after the last child, is thrown away. A childless node such as {}
                    // gets its word, which may be empty. The parent then becomes current again.
                    if (elem.subElem.isEmpty()) elem.setValue(word.toString());
                    elem = elem.parent;
                    word.setLength(0);
                }
                else if("\\".equals(token)) {
                    backslash = true;
                }
                else {
                    word.append(token);
                }
            }
            return root;
        }

        
        ////////////////////////////////////////////////////////////////////////////
        // core of the implementation
        ////////////////////////////////////////////////////////////////////////////
        private final Pattern formerNamePattern;
        /**
         * Splits a trigger definition into event, kind, program and input. Only TriggerFixer uses
         * it.
         */
        private final Pattern triggerDefPattern;
        /**
         * Former identities, in both separator forms, that fixExpression leaves unchanged. The
         * constructor fills the set once.
         */
        private final HashSet<String> noMappingChange = new HashSet<String>();
        /**
         * Messages collected during the run and printed by dumpReport in main's finally block.
         * errorList also decides the return code.
         */
        private final List<String> warningList = new ArrayList<String>();
        private final List<String> errorList = new ArrayList<String>();
        /**
         * Every PLMEntity attribute reference rewritten by fixExpression, kept so that a warning
         * table of both possible replacements can be produced at the end. The '@' form is stored
         * with an 'attribute_' prefix.
         */
        private final HashSet<String> matchingPlmEntityAttributes = new HashSet<String>();

        /**
         * Rewrites every former-name reference in s and returns the new text. It returns null when
         * nothing changed, including for null or empty input, and callers read null as leave as
         * is. A VPLMatt reference with an attribute becomes type.attribute, so VPLMatt/T/A becomes
         * T.A. Any other reference becomes its last name part, so VPLMtyp/T becomes T and
         * VPLMrel/T/A becomes A. Identities in noMappingChange are skipped.
         */
        private String fixExpression(AdminobjectKind adminobjectkind, String s) {
            String result = s;
            if (result !=null && result.length() > 0) {
                boolean updated = false;
                Matcher m = this.formerNamePattern.matcher(result);
                int pos = 0;
                while(m.find(pos)) {
                    int start = m.start();
                    String formerIdentity = m.group();
                    String adminobject = m.group(1);
                    String type = m.group(2);
                    String attribute = m.group(3);
                    String newIdentity = (attribute != null)? attribute : type;
                    if (!this.noMappingChange.contains(formerIdentity)) {
                        if (adminobject.equals("VPLMatt") && attribute != null) {
                            
                            // For a Rule or a Relationship, a PLMEntity attribute is written as
                            // PLMInstance.attribute; for any other kind it is written as
                            // PLMEntity.attribute. Both cases are recorded so that the closing
                            // warning can show the alternative.
                            if ("PLMEntity".equals(type)) {
                                if (adminobjectkind==AdminobjectKind.Rule || adminobjectkind==AdminobjectKind.Relationship) {
                                    type = "PLMInstance";
                                }
                                if (formerIdentity.indexOf("VPLMatt@PLMEntity@")<0) {
                                    this.matchingPlmEntityAttributes.add(formerIdentity);
                                } else {
                                    this.matchingPlmEntityAttributes.add("attribute_" + formerIdentity);
                                }
                            }
                            
                            // String.replace changes every occurrence of the identity at once, not
                            // only the one at start.
                            result = result.replace(formerIdentity, type + "." + attribute);
                        }
                        else {
                            result = result.replace(formerIdentity, newIdentity);
                        }
                        updated = true;
                    }
                    // Scanning restarts one char after the match, on a fresh matcher over the
                    // rewritten text, because the old matcher still reads the previous string.
                    // Exempt matches advance the same way, so pos moves forward at least one char
                    // per match.
                    pos = start + 1;
                    m = this.formerNamePattern.matcher(result);
                }
                if (updated) {
                    trace(5, "fixExpression(" + s + ") -> " + result);
                    return result;
                }
            }
            trace(5, "fixExpression(" + s + ") -> no update needed");
            return null;
        }

        
        
        /**
         * Treats several parallel lists, one per selectable, as a table in which row i takes
         * element i of each list. The last nbOfLastSelectablesToFix columns, one by default, go
         * through fixExpression. When any of them changes, a '# current' comment with the original
         * row and an MQL order built from fixFormat with the fixed row are written to the output.
         * The setters return this so they can be chained before process().
         */
        class GenericFixer {
            final AdminobjectKind adminobjectkind;
            final List<ParseElem>[] oriSelectList;
            final int size;
            final String id;
            final String fixFormat;
            final String commentFormat;
            /**
             * Per-column flags telling get whether to quote each value; null means every column is
             * quoted.
             */
            boolean[] normalizeNeeded;
            /**
             * Index of the column whose trimmed text can override adminobjectkind through
             * dynamicAdminobjectKind; -1 turns the override off.
             */
            int dynamicAdminobjectKindIdx;
            int nbOfLastSelectablesToFix;
            Map<String,AdminobjectKind> dynamicAdminobjectKind;
            GenericFixer(AdminobjectKind adminobjectkind, String id, String fixFormat, String commentFormat, List<ParseElem>... selectList) {
                this.id = id;
                this.fixFormat = fixFormat;
                this.commentFormat = commentFormat;
                this.adminobjectkind = adminobjectkind;
                this.oriSelectList = selectList;
                this.normalizeNeeded = null;
                this.dynamicAdminobjectKindIdx = -1;
                this.nbOfLastSelectablesToFix = 1;
                this.dynamicAdminobjectKind = new HashMap<String,AdminobjectKind>();
                this.dynamicAdminobjectKind.put("relationship", AdminobjectKind.Relationship);
                
                // select list cardinality check
                boolean bad = false;
                // Every non-null list must be as long as the first, otherwise the rows would not
                // line up. A null list, as passed for the user column of public and owner access,
                // is skipped. A mismatch logs an error and leaves the fixer with no rows.
                for (int j=1; j < this.oriSelectList.length; ++j) {
                    if (this.oriSelectList[j] != null && this.oriSelectList[0].size() != this.oriSelectList[j].size()) {
                        logError("selectables with incorrect cardinality for " + id + " - skipping...");
                        bad=true;
                        break;
                    }
                }
                
                // manage empty list
                if (bad || (this.oriSelectList[this.oriSelectList.length-1].size()==1 && this.oriSelectList[this.oriSelectList.length-1].get(0).value().length()==0)) {
                    this.size = 0;
                } else {
                    this.size = this.oriSelectList[this.oriSelectList.length-1].size();
                }
            }
            
            GenericFixer setNormalizeNeeded(boolean[] normalizeNeeded) {
                // Copied, so later changes to the caller's array do not affect this fixer.
                this.normalizeNeeded = Arrays.copyOf(normalizeNeeded, normalizeNeeded.length);
                return this;
            }
            GenericFixer setDynamicAdminobjectKindIdx(int dynamicAdminobjectKindIdx) {
                this.dynamicAdminobjectKindIdx = dynamicAdminobjectKindIdx;
                return this;
            }
            GenericFixer setNbOfLastSelectablesToFix(int nbOfLastSelectablesToFix) {
                this.nbOfLastSelectablesToFix = nbOfLastSelectablesToFix;
                return this;
            }
            /**
             * Builds row rank from every list, quoting the columns that normalizeNeeded allows.
             * Slots for null lists stay null.
             */
            String[] get(int rank) throws Exception {
                String[] msg = new String[this.oriSelectList.length];
                for (int i=0; i < this.oriSelectList.length; ++i) {
                    if (this.oriSelectList[i] != null) {
                        String s = this.oriSelectList[i].get(rank).value();
                        msg[i] = this.normalizeNeeded(i) ? normalize(s) : s;
                    }
                }
                return msg;
            }
            /**
             * The row's trimmed value at dynamicAdminobjectKindIdx picks the kind when it is a key
             * of dynamicAdminobjectKind. A form field or table column whose expression type is
             * 'relationship' therefore gets Relationship handling; every other row uses the fixed
             * kind.
             */
            AdminobjectKind getAdminobjectKind(String[] msg) {
                if (this.dynamicAdminobjectKindIdx > -1) {
                    AdminobjectKind a = this.dynamicAdminobjectKind.get(msg[this.dynamicAdminobjectKindIdx].trim());
                    if (a != null) return a;
                }
                return this.adminobjectkind;
            }
            boolean normalizeNeeded(int idx) {
                // Quotes every column unless setNormalizeNeeded supplied flags. AccessUserFixer
                // and TriggerFixer override this to quote nothing at this stage.
                return this.normalizeNeeded != null ? this.normalizeNeeded[idx] : true;
            }
            int size() {
                return this.size;
            }
            String getComment(String[] msg) {
                // The format receives all row values in order, so commentFormat can pick them by
                // position with %1$s style indexes.
                return String.format("\n# current " + this.commentFormat + "\n", msg);
            }
            String getMQLFixOrder(String[] msg) {
                // Puts the escape keyword in front of any order that contains a backslash, such as
                // one produced by normalize; orders without a backslash are left as they are.
                String s = String.format(this.fixFormat + " ;\n\n", msg);
                return s.indexOf('\\')>=0 ? "escape " + s : s;
            }
            /**
             * Handles the rows one at a time. A failure in one row, such as an unparsable trigger
             * or an index out of range, is logged as an error and the next row is still processed.
             */
            void process() {
                int max = this.size();
                for (int i=0; i < max; ++i) {
                    try {
                        String[] msg = this.get(i);
                        // The comment is printed from msg, which holds the original values, and
                        // the order from result, so both states appear together.
                        String[] result = Arrays.copyOf(msg, msg.length);
                        trace(4, String.format("checkExpression: " + this.commentFormat + "\n", msg));
                        boolean updated = false;
                        // With three columns and the default of one, only column 2 is checked;
                        // with setNbOfLastSelectablesToFix(2), columns 1 and 2 are both checked.
                        for (int j=msg.length-this.nbOfLastSelectablesToFix; j < msg.length; ++j) {
                            String fixedExpression = Impl.this.fixExpression(this.getAdminobjectKind(msg), msg[j]);
                            if (fixedExpression != null) {
                                updated = true;
                                result[j] = fixedExpression;
                            }
                        }
                        if (updated) {
                            writeToOutput(this.getComment(msg));
                            writeToOutput(this.getMQLFixOrder(result));
                        }
                    } catch(Exception ex) {
                        logError("cannot process " + this.id + ": " + ex.getMessage() + " - skipping...");
                    }
                }
            }
        }

        
        /**
         * Aligns a setting's value list with the field list. indicators has one entry per field,
         * TRUE or otherwise, while values only holds values for the fields marked TRUE. The result
         * has one entry per field, with an empty leaf where the setting is absent, so TRUE, FALSE,
         * TRUE with values x, y gives x, empty, y. Too few values, or leftover values other than a
         * lone empty one, log an error and return an empty list.
         */
        private List<ParseElem> inflateParseElemList(String id, List<ParseElem> values, List<ParseElem> indicators) {
            List<ParseElem> result = new ArrayList<ParseElem>();
            int nbUsed = 0;
            for (ParseElem indicator : indicators) {
                if ("TRUE".equals(indicator.value())) {
                    if (nbUsed < values.size()) {
                        result.add(values.get(nbUsed++));
                    } else {
                        logError("setting/setting.value selectables with incorrect cardinality for " + id);
                        return new ArrayList<ParseElem>();
                    }
                } else {
                    // A detached node with an empty value; it yields no order, because
                    // fixExpression ignores empty text.
                    ParseElem elem = new ParseElem();
                    elem.setValue("");
                    result.add(elem);
                }
            }
            // A lone empty value is accepted as no values at all, so all-FALSE indicators with
            // that placeholder pass the check.
            if (nbUsed != values.size() && !(values.size()==1 && "".equals(values.get(0).value))) {
                logError("setting/setting.value selectables with incorrect cardinality for " + id);
                return new ArrayList<ParseElem>();
            } 
            return result;
        }

        /**
         * Takes five columns in the order revoke, login, user, key and filter, and turns the first
         * four into MQL fragments so that the fix format can simply join them. Only the filter
         * column is fixed. For the User kind with revoke FALSE, login TRUE, user u1, no key and
         * filter VPLMtyp/T, the order reads mod <item> login user "u1" filter "T".
         */
        class AccessUserFixer extends GenericFixer {
            final UserAccessKind userAccessKind;
            AccessUserFixer(UserAccessKind userAccessKind, AdminobjectKind adminobjectkind, String id, String fixFormat, String commentFormat, List<ParseElem>... selectList) {
                super(adminobjectkind, id, fixFormat, commentFormat, selectList);
                this.userAccessKind = userAccessKind;
            }
            /**
             * Turns off quoting in the base get, because get below quotes only the user name, the
             * key and the filter, and turns the flags into keywords.
             */
            boolean normalizeNeeded(int idx) {
                return false;
            }
            String[] get(int rank) throws Exception {
                String[] msg = super.get(rank);
                // Flags become optional keywords with a leading space: TRUE, in any letter case,
                // gives ' revoke' or ' login', and anything else gives nothing.
                msg[0] = msg[0].equalsIgnoreCase("TRUE")?" revoke":"";
                msg[1] = msg[1].equalsIgnoreCase("TRUE")?" login":"";
                switch(this.userAccessKind) {
                case Public: {
                    msg[2] = " public";
                    break;
                }
                case Owner: {
                    msg[2] = " owner";
                    break;
                }
                case User: {
                    msg[2] = " user " + normalize(msg[2]);
                    break;
                }
                }
                // An empty key is left out entirely; otherwise ' key' plus the quoted key is
                // inserted.
                msg[3] = msg[3].length()>0?(" key " + normalize(msg[3])):"";
                msg[4] = normalize(msg[4]);
                return msg;
            }
        }
        
        /**
         * Reads one column of trigger definitions and turns each into four values: event, kind,
         * quoted program and quoted input, so that the fix format can rebuild an add trigger
         * order. Only the input, as the last value, goes through fixExpression. A definition that
         * does not match triggerDefPattern throws, and process logs it and skips that row.
         */
        class TriggerFixer extends GenericFixer {
            TriggerFixer(AdminobjectKind adminobjectkind, String id, String fixFormat, String commentFormat, List<ParseElem>... selectList) {
                super(adminobjectkind, id, fixFormat, commentFormat, selectList);
            }
            boolean normalizeNeeded(int idx) {
                return false;
            }
            String[] get(int rank) throws Exception {
                String s = super.get(rank)[0];
                Matcher m = triggerDefPattern.matcher(s);
                if (m.matches()) {
                    String event = m.group(1);
                    String type = m.group(2);
                    String prog = m.group(3);
                    String args = m.group(4);
                    return new String[] { event, type, normalize(prog), normalize(args) };
                } else {
                    throw new Exception("cannot parse trigger definition \"" + s + "\"");
                }
            }
        }
        
        
        ////////////////////////////////////////////////////////////////////////////
        // implementation of the tool
        ////////////////////////////////////////////////////////////////////////////
        
        PrintStream traceStream = System.out;
        /**
         * Destinations for traces, generated orders and the final report. All three start as
         * standard output, and main may swap the first two for the files given with -t and -o.
         */
        PrintStream outputStream = System.out;
        PrintStream reportStream = System.out;
        /**
         * Set only for streams that main opened itself, so standard output is never closed in the
         * finally block.
         */
        boolean traceStream_toBeClosed = false;
        boolean outputStream_toBeClosed = false;
        boolean reportStream_toBeClosed = false;

        
        /**
         * Lists every policy with its state names, then queries each policy once for allstate and
         * once per state. Each query asks for the user, public and owner access selectables in the
         * fixed order that the index constants below mirror. Signature and trigger selectables are
         * added only for real states. Each access group is checked twice, once for filter and once
         * for localfilter.
         */
        private void checkPolicies(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkPolicies");
            ParseElem policies = tclTokenize(this.executeMQL(context, "list policy * select name state.name dump | tcl"));
            int _name = 0;
            int _state = 1;
            for (int i=0, max_i=policies.subElem().size(); i < max_i; ++i) {
                // value(i, 0, 0) reads record i, the name selectable, and its first entry.
                String name = policies.value(i, _name, 0);
                String item;
                String itemDesc;
                trace(2, "check policy " + name);
                // Starting at -1 adds an allstate pass before the states, so a policy without
                // states still gets that pass.
                for (int j=-1, max_j=policies.subElem(i, _state).size(); j < max_j; ++j) {
                    if (j==-1) {
                        item = "allstate";
                        itemDesc = "policy " + normalize(name) + " allstate";
                    } else {
                        String state = policies.value(i, _state, j);
                        item = "state[" + state + "]";
                        itemDesc = "policy " + normalize(name) + " state " + normalize(state);
                    }
                    trace(3, "check policy " + name + " " + item);
                    // print returns a single record, which is why every config.subElem(0, k) below
                    // starts with 0.
                    ParseElem config = tclTokenize(this.executeMQL(context, "print policy " + normalize(name) + " select"
                                                                            + " " + item + ".user.revoke"  + " "  + item + ".user.login"  + " "  + item + ".user.user"  + " "  + item + ".user.key"  + " "  + item + ".user.filter"  + " "  + item + ".user.localfilter"
                                                                            + " " + item + ".public.revoke"+ " "  + item + ".public.login"+ " "  + item + ".public.key"+ " "  + item + ".public.filter"+ " "  + item + ".public.localfilter"
                                                                            + " " + item + ".owner.revoke" + " "  + item + ".owner.login" + " "  + item + ".owner.key" + " "  + item + ".owner.filter" + " "  + item + ".owner.localfilter"
                                                                            + " " + (j != -1 ? ("" + item + ".signature " + item + ".signature.filter " + item + ".trigger ") : "") + "dump | tcl"));
                    final int userRevoke = 0, userLogin = 1, userUser = 2, userKey = 3, userFilter = 4, userLocalFilter = 5;
                    final int publicRevoke = 6, publicLogin = 7, publicKey = 8, publicFilter = 9, publicLocalFilter = 10;
                    final int ownerRevoke = 11, ownerLogin = 12, ownerKey = 13, ownerFilter = 14, ownerLocalFilter = 15;
                    // The signature and trigger indexes are valid only when j >= 0, because only
                    // then does the select list include them.
                    final int signature = 16, signatureFilter = 17, trigger = 18;
                    
                    new AccessUserFixer(    UserAccessKind.User,   AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + "%s%s%s%s filter %s",        "filter value for " + itemDesc + "%s%s%s%s -> %s",
                            config.subElem(0, userRevoke), config.subElem(0, userLogin), config.subElem(0, userUser), config.subElem(0, userKey), config.subElem(0, userFilter)
                            ).process();
                    
                    new AccessUserFixer(    UserAccessKind.User,   AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + "%s%s%s%s localfilter %s",        "localfilter value for " + itemDesc + "%s%s%s%s -> %s",
                            config.subElem(0, userRevoke), config.subElem(0, userLogin), config.subElem(0, userUser), config.subElem(0, userKey), config.subElem(0, userLocalFilter)
                            ).process();
                    
                    // Public and owner access have no user column, so null fills that slot.
                    // GenericFixer skips null lists in its size check, and AccessUserFixer writes
                    // the keyword instead.
                    new AccessUserFixer(    UserAccessKind.Public, AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + "%s%s%s%s filter %s",        "filter value for " + itemDesc + "%s%s%s%s -> %s",
                            config.subElem(0, publicRevoke), config.subElem(0, publicLogin), null, config.subElem(0, publicKey), config.subElem(0, publicFilter)
                            ).process();
                    
                    new AccessUserFixer(    UserAccessKind.Public, AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + "%s%s%s%s localfilter %s",        "localfilter value for " + itemDesc + "%s%s%s%s -> %s",
                            config.subElem(0, publicRevoke), config.subElem(0, publicLogin), null, config.subElem(0, publicKey), config.subElem(0, publicLocalFilter)
                            ).process();
                    
                    new AccessUserFixer(    UserAccessKind.Owner,  AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + "%s%s%s%s filter %s",        "filter value for " + itemDesc + "%s%s%s%s -> %s",
                            config.subElem(0, ownerRevoke), config.subElem(0, ownerLogin), null, config.subElem(0, ownerKey), config.subElem(0, ownerFilter)
                            ).process();
                    
                    new AccessUserFixer(    UserAccessKind.Owner,  AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + "%s%s%s%s localfilter %s",        "localfilter value for " + itemDesc + "%s%s%s%s -> %s",
                            config.subElem(0, ownerRevoke), config.subElem(0, ownerLogin), null, config.subElem(0, ownerKey), config.subElem(0, ownerLocalFilter)
                            ).process();
                    
                    if (j>=0) {
                        // Signature name and signature filter form a two-column row. Both are
                        // quoted by default, and only the filter is fixed.
                        new GenericFixer(AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + " signature %1$s filter %2$s",             "filter value for " + itemDesc + " signature %1$s -> %2$s",
                                config.subElem(0, signature), config.subElem(0, signatureFilter)
                                ).process();
                        
                        // Each state trigger definition is parsed again; if its input references a
                        // former name, an add trigger order with the fixed input is written.
                        new TriggerFixer(AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + " add trigger %s %s %s input %s",    "input value for " + itemDesc + " trigger %s %s %s -> %s",
                                config.subElem(0, trigger)
                                ).process();
                    }                    
                }
            }
        }


        /**
         * Runs the same access checks as for policies, but one list query returns every rule with
         * all its selectables. Record index i therefore replaces the per-item print, and because
         * column 0 is the name, the access indexes start at 1.
         */
        private void checkRules(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkRules");
            ParseElem rules = tclTokenize(this.executeMQL(context, "list rule * select name"
                                                                    + " user.revoke user.login user.user user.key user.filter user.localfilter"
                                                                    + " public.revoke public.login public.key public.filter public.localfilter"
                                                                    + " owner.revoke owner.login owner.key owner.filter owner.localfilter dump | tcl"));
            final int _name = 0;
            final int userRevoke = 1, userLogin = 2, userUser = 3, userKey = 4, userFilter = 5, userLocalFilter = 6;
            final int publicRevoke = 7, publicLogin = 8, publicKey = 9, publicFilter = 10, publicLocalFilter = 11;
            final int ownerRevoke = 12, ownerLogin = 13, ownerKey = 14, ownerFilter = 15, ownerLocalFilter = 16;
            
            for (int i = 0, max_i = rules.subElem().size(); i < max_i; ++i) {
                String name = rules.value(i, _name, 0);
                trace(2, "check rule " + name);
                String itemDesc = "rule " + normalize(name);

                new AccessUserFixer(    UserAccessKind.User,   AdminobjectKind.Rule, itemDesc, "mod " + itemDesc + "%s%s%s%s filter %s",        "filter value for " + itemDesc + "%s%s%s%s -> %s",
                        rules.subElem(i, userRevoke), rules.subElem(i, userLogin), rules.subElem(i, userUser), rules.subElem(i, userKey), rules.subElem(i, userFilter)
                        ).process();
                
                new AccessUserFixer(    UserAccessKind.User,   AdminobjectKind.Rule, itemDesc, "mod " + itemDesc + "%s%s%s%s localfilter %s",        "localfilter value for " + itemDesc + "%s%s%s%s -> %s",
                        rules.subElem(i, userRevoke), rules.subElem(i, userLogin), rules.subElem(i, userUser), rules.subElem(i, userKey), rules.subElem(i, userLocalFilter)
                        ).process();
                
                new AccessUserFixer(    UserAccessKind.Public, AdminobjectKind.Rule, itemDesc, "mod " + itemDesc + "%s%s%s%s filter %s",        "filter value for " + itemDesc + "%s%s%s%s -> %s",
                        rules.subElem(i, publicRevoke), rules.subElem(i, publicLogin), null, rules.subElem(i, publicKey), rules.subElem(i, publicFilter)
                        ).process();
                
                new AccessUserFixer(    UserAccessKind.Public, AdminobjectKind.Rule, itemDesc, "mod " + itemDesc + "%s%s%s%s localfilter %s",        "localfilter value for " + itemDesc + "%s%s%s%s -> %s",
                        rules.subElem(i, publicRevoke), rules.subElem(i, publicLogin), null, rules.subElem(i, publicKey), rules.subElem(i, publicLocalFilter)
                        ).process();
                
                new AccessUserFixer(    UserAccessKind.Owner,  AdminobjectKind.Rule, itemDesc, "mod " + itemDesc + "%s%s%s%s filter %s",        "filter value for " + itemDesc + "%s%s%s%s -> %s",
                        rules.subElem(i, ownerRevoke), rules.subElem(i, ownerLogin), null, rules.subElem(i, ownerKey), rules.subElem(i, ownerFilter)
                        ).process();
                
                new AccessUserFixer(    UserAccessKind.Owner,  AdminobjectKind.Rule, itemDesc, "mod " + itemDesc + "%s%s%s%s localfilter %s",        "localfilter value for " + itemDesc + "%s%s%s%s -> %s",
                        rules.subElem(i, ownerRevoke), rules.subElem(i, ownerLogin), null, rules.subElem(i, ownerKey), rules.subElem(i, ownerLocalFilter)
                        ).process();
            }
        }


        /**
         * For each form, checks the field expressions and the 'Access Expression' and 'Admin Type'
         * setting values. The setting value selectables only return values for fields that have
         * the setting, so inflateParseElemList first pads them to one entry per field before they
         * are paired with field numbers.
         */
        private void checkForms(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkForms");
            ParseElem forms = tclTokenize(this.executeMQL(context,
                    "list form * select name field.number field.expressiontype field.expression"
                    + " field.setting[Access Expression] field.setting[Access Expression].value"
                    + " field.setting[Admin Type] field.setting[Admin Type].value dump tcl"));
            final int _name = 0, _field_number = 1, field_expressiontype = 2, field_expression = 3;
            final int field_setting_AccessExpression = 4, field_setting_AccessExpressionValue = 5;
            final int field_setting_AdminType = 6, field_setting_AdminTypeValue = 7;
            for (int i = 0, max_i = forms.subElem().size(); i < max_i; ++i) {
                String name = forms.value(i, _name, 0);
                trace(2, "check form " + name);
                String itemDesc = "form " + normalize(name);
                // The columns are field number, expression type and expression, and only the
                // expression is quoted. The expression type in column 1 chooses Relationship
                // handling and appears in the comment, while the order uses only %1$s and %3$s.
                new GenericFixer(AdminobjectKind.Form, itemDesc, "mod " + itemDesc + " field modify %1$s select %3$s", "expression value for " + itemDesc + " field %s %s -> %s",
                        forms.subElem(i, _field_number), forms.subElem(i, field_expressiontype), forms.subElem(i, field_expression)
                        ).setNormalizeNeeded(new boolean[] { false, false, true }).setDynamicAdminobjectKindIdx(1).process(); 
                
                List<ParseElem> accessExpressionValue = this.inflateParseElemList(itemDesc, forms.subElem(i, field_setting_AccessExpressionValue), forms.subElem(i, field_setting_AccessExpression));
                new GenericFixer(AdminobjectKind.Form, itemDesc, "mod " + itemDesc + " field modify %s add setting \"Access Expression\" %s",
                        "setting[Access Expression] value for " + itemDesc + " field %s -> %s",
                        forms.subElem(i, _field_number), accessExpressionValue
                        ).process();

                List<ParseElem> adminTypeValue = this.inflateParseElemList(itemDesc, forms.subElem(i, field_setting_AdminTypeValue), forms.subElem(i, field_setting_AdminType));
                new GenericFixer(AdminobjectKind.Form, itemDesc, "mod " + itemDesc + " field modify %s add setting \"Admin Type\" %s",
                        "setting[Admin Type] value for " + itemDesc + " field %s -> %s",
                        forms.subElem(i, _field_number), adminTypeValue
                        ).process();
            }
        }


        /**
         * Runs the same three checks as checkForms on system tables. Here the order 'column modify
         * <number> <type> <expression>' repeats the expression type word before the fixed
         * expression.
         */
        private void checkTables(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkTables");
            ParseElem tables = tclTokenize(this.executeMQL(context, 
                    "list table system * select name column.number column.expressiontype column.expression"
                    + " column.setting[Access Expression] column.setting[Access Expression].value"
                    + " column.setting[Admin Type] column.setting[Admin Type].value dump tcl"));
            final int _name = 0, column_number = 1, column_expressiontype = 2, column_expression = 3;
            final int column_setting_AccessExpression = 4, column_setting_AccessExpressionValue = 5;
            final int column_setting_AdminType = 6, column_setting_AdminTypeValue = 7;
            for (int i = 0, max_i = tables.subElem().size(); i < max_i; ++i) {
                String name = tables.value(i, _name, 0);
                trace(2, "check table " + name);
                String itemDesc = "table " + normalize(name) + " system";
                new GenericFixer(AdminobjectKind.Table, itemDesc, "mod " + itemDesc + " column modify %s %s %s", "expression value for " + itemDesc + " column %s -> %3$s",
                        tables.subElem(i, column_number), tables.subElem(i, column_expressiontype), tables.subElem(i, column_expression)
                        ).setNormalizeNeeded(new boolean[] { false, false, true }).setDynamicAdminobjectKindIdx(1).process(); 
                
                List<ParseElem> accessExpressionValue = this.inflateParseElemList(itemDesc, tables.subElem(i, column_setting_AccessExpressionValue), tables.subElem(i, column_setting_AccessExpression));
                new GenericFixer(AdminobjectKind.Table, itemDesc, "mod " + itemDesc + " column modify %s add setting \"Access Expression\" %s",
                        "setting[Access Expression] value for " + itemDesc + " column %s -> %s",
                        tables.subElem(i, column_number), accessExpressionValue
                        ).process();

                List<ParseElem> adminTypeValue = this.inflateParseElemList(itemDesc, tables.subElem(i, column_setting_AdminTypeValue), tables.subElem(i, column_setting_AdminType));
                new GenericFixer(AdminobjectKind.Table, itemDesc, "mod " + itemDesc + " column modify %s add setting \"Admin Type\" %s",
                        "setting[Admin Type] value for " + itemDesc + " column %s -> %s",
                        tables.subElem(i, column_number), adminTypeValue
                        ).process();
            }
        }

        
        /**
         * Checks the business object pattern and the where clause of every user query. This reply
         * is read one level deeper than the dump replies used elsewhere, hence the trailing index
         * 1 in each path.
         */
        private void checkQueries(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkQueries");
            ParseElem queries = tclTokenize(this.executeMQL(context, "list query user * * select user type name revision where tcl"));
            final int _user = 1, _user_name = 2;
            final int _type = 3, _type_name = 4, _type_revision = 5;
            final int _type_where = 6;
            for (int i = 0, max_i = queries.subElem().size(); i < max_i; ++i) {
                String name = queries.value(i, _user);
                String userName = queries.value(i, _user_name, 1, 1);
                trace(2, "check query " + name);
                String itemDesc = "query " + normalize(name) + " user " + normalize(userName);
                // The lists are passed as revision, name, type, so that type, the last column, is
                // the one fixExpression checks. The format's %3$s %2$s %1$s puts them back in
                // type, name, revision order, and the row count comes from the type list.
                new GenericFixer(AdminobjectKind.Query, itemDesc, "mod " + itemDesc + " businessobject %3$s %2$s %1$s", "businessobject value for " + itemDesc + " -> %3$s %2$s %1$s",
                        queries.subElem(i, _type_revision, 1), queries.subElem(i, _type_name, 1), queries.subElem(i, _type, 1)
                        ).process();
                
                new GenericFixer(AdminobjectKind.Query, itemDesc, "mod " + itemDesc + " where %s", "where-clause value for " + itemDesc + " -> %s",
                        queries.subElem(i, _type_where, 1)).process();
            }
        }

        
        /**
         * Checks the value of each expression object and proposes a mod order with the fixed
         * value.
         */
        private void checkExpressions(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkExpressions");
            ParseElem expressions = tclTokenize(this.executeMQL(context, "list expression * select name value dump | tcl"));
            final int _name = 0, value = 1;
            for (int i = 0, max_i = expressions.subElem().size(); i < max_i; ++i) {
                String name = expressions.value(i, _name, 0);
                trace(2, "check expression " + name);
                String itemDesc = "expression " + normalize(name);
                new GenericFixer(AdminobjectKind.Form, itemDesc, "mod " + itemDesc + " value %1$s", "value value for " + itemDesc + " -> %1$s",
                        expressions.subElem(i, value)).process();
            }            
        }
        

        /**
         * Checks the menu names themselves; a menu whose name holds a former identity gets a
         * rename order with the fixed name.
         */
        private void checkMenus(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkMenus");
            ParseElem menus = tclTokenize(this.executeMQL(context, "list menu * select name dump | tcl"));
            final int _name = 0;
            for (int i = 0, max_i = menus.subElem().size(); i < max_i; ++i) {
                String name = menus.value(i, _name, 0);
                trace(2, "check menu " + name);
                String itemDesc = "menu " + normalize(name);
                new GenericFixer(AdminobjectKind.Menu, itemDesc, "mod " + itemDesc + " name %s", "name for " + itemDesc + " -> %s",
                        menus.subElem(i, _name)).process();
            }            
        }


        /**
         * Checks each command's href, its Access Expression and Admin Type setting values, and
         * finally its name.
         */
        private void checkCommands(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkCommands");
            ParseElem commands = tclTokenize(this.executeMQL(context, "list command * select name href setting[Access Expression].value setting[Admin Type].value dump | tcl"));
            final int _name = 0, _href = 1, setting_AccessExpression = 2, setting_AdminType = 3;
            for (int i = 0, max_i = commands.subElem().size(); i < max_i; ++i) {
                String name = commands.value(i, _name, 0);
                trace(2, "check command " + name);
                String itemDesc = "command " + normalize(name);
                new GenericFixer(AdminobjectKind.Command, itemDesc, "mod " + itemDesc + " href %s", "href value for " + itemDesc + " -> %s",
                        commands.subElem(i, _href)).process();
                new GenericFixer(AdminobjectKind.Command, itemDesc, "mod " + itemDesc + " add setting \"Access Expression\" %s", "setting[Access Expression] value for " + itemDesc + " -> %s",
                        commands.subElem(i, setting_AccessExpression)).process();
                new GenericFixer(AdminobjectKind.Command, itemDesc, "mod " + itemDesc + " add setting \"Admin Type\" %s", "setting[Admin Type] value for " + itemDesc + " -> %s",
                        commands.subElem(i, setting_AdminType)).process();
                // The rename is written after the other orders for this command, because those
                // orders address the command by its current name.
                new GenericFixer( AdminobjectKind.Command, itemDesc, "mod " + itemDesc + " name %s", "name for " + itemDesc + " -> %s",
                        commands.subElem(i, _name)).process();
            }            
        }


        /**
         * Checks the immediate triggers of every type and proposes add trigger orders with the
         * fixed input.
         */
        private void checkTypes(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkTypes");
            ParseElem types = tclTokenize(this.executeMQL(context, "list type * select name immediatetrigger dump | tcl"));
            final int _name = 0, immediatetrigger = 1;
            for (int i = 0, max_i = types.subElem().size(); i < max_i; ++i) {
                String name = types.value(i, _name, 0);
                trace(2, "check type " + name);
                String itemDesc = "type " + normalize(name);
                new TriggerFixer(AdminobjectKind.Policy, itemDesc, "mod " + itemDesc + " add trigger %s %s %s input %s",    "input value for " + itemDesc + " trigger %s %s %s -> %s",
                        types.subElem(i, immediatetrigger)
                        ).process();
            }            
        }
        
        
        /**
         * Checks the immediate triggers of every relationship. The Relationship kind makes
         * PLMEntity attributes in trigger inputs become PLMInstance ones.
         */
        private void checkRelationships(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkRelationships");
            ParseElem relationships = tclTokenize(this.executeMQL(context, "list relationship * select name immediatetrigger dump | tcl"));
            final int _name = 0, immediatetrigger = 1;
            for (int i = 0, max_i = relationships.subElem().size(); i < max_i; ++i) {
                String name = relationships.value(i, _name, 0);
                trace(2, "check relationship " + name);
                String itemDesc = "relationship " + normalize(name);
                new TriggerFixer(AdminobjectKind.Relationship, itemDesc, "mod " + itemDesc + " add trigger %s %s %s input %s",    "input value for " + itemDesc + " trigger %s %s %s -> %s",
                        relationships.subElem(i, immediatetrigger)
                        ).process();
            }            
        }

        
        /**
         * Queries every business object of type 'eService Trigger Program Parameters', checks its
         * fifteen program argument attributes, then checks its name and revision.
         */
        private  void checkBusinessObjects_eServiceTriggerProgramParameters(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkBusinessObjects_eServiceTriggerProgramParameters");
            ParseElem bus = tclTokenize(this.executeMQL(context, 
                    "temp query bus 'eService Trigger Program Parameters' * * select type name revision"
                   + " attribute[eService Program Argument 1]"
                   + " attribute[eService Program Argument 2]"
                   + " attribute[eService Program Argument 3]"
                   + " attribute[eService Program Argument 4]"
                   + " attribute[eService Program Argument 5]"
                   + " attribute[eService Program Argument 6]"
                   + " attribute[eService Program Argument 7]"
                   + " attribute[eService Program Argument 8]"
                   + " attribute[eService Program Argument 9]"
                   + " attribute[eService Program Argument 10]"
                   + " attribute[eService Program Argument 11]"
                   + " attribute[eService Program Argument 12]"
                   + " attribute[eService Program Argument 13]"
                   + " attribute[eService Program Argument 14]"
                   + " attribute[eService Program Argument 15] dump | tcl"));
            // The first selectable sits at index 3 of each record, after three leading entries.
            // arg + j maps argument j to index 5 + j, so argument 1 is at 6 and argument 15 is at
            // 20.
            final int _type = 3, _name = 4, _revision = 5, arg = 5;
            for (int i = 0, max_i = bus.subElem().size(); i < max_i; ++i) {
                String busType = bus.value(i, _type, 0);
                String busName = bus.value(i, _name, 0);
                String busRevision = bus.value(i, _revision, 0);
                String itemDesc = "businessobject " + normalize(busType) + " " + normalize(busName) + " " + normalize(busRevision);
                trace(2, "check businessobject " + itemDesc);
                for (int j = 1; j <= 15; ++j) {
                    // Each argument attribute gets its own single-column fixer, so a change in one
                    // attribute yields one order for that attribute only.
                    new GenericFixer(AdminobjectKind.Type, itemDesc, "mod " + itemDesc + " \"eService Program Argument " + j + "\" %s",
                            "\"eService Program Argument " + j + "\" attribute value for " + itemDesc + " -> %s",
                            bus.subElem(i, arg + j)).process();
                }
                // Name and revision form one row, and setNbOfLastSelectablesToFix(2) checks both.
                // This rename runs after the attribute orders, which still address the object by
                // its current name and revision.
                new GenericFixer(AdminobjectKind.Type, itemDesc, "mod " + itemDesc + " name %s revision %s",
                        "(type, name, revision) is " + itemDesc,
                        bus.subElem(i, _name),bus.subElem(i, _revision)).setNbOfLastSelectablesToFix(2).process();
            }
        }
        
        
        /**
         * Does the same for Notification objects: it checks Body HTML, Body Text and Subject Text,
         * then name and revision.
         */
        private void checkBusinessObjects_Notification(matrix.db.Context context) throws matrix.util.MatrixException {
            trace(1, "checkBusinessObjects_Notification");
            ParseElem bus = tclTokenize(this.executeMQL(context, "temp query bus Notification * * select type name revision"
                           + " attribute[Body HTML]"
                           + " attribute[Body Text]"
                           + " attribute[Subject Text] "
                           + " dump | tcl"));
            final int _type = 3, _name = 4, _revision = 5, body_html = 6, body_text = 7, subject_text = 8;
            for (int i = 0, max_i = bus.subElem().size(); i < max_i; ++i) {
                String busType = bus.value(i, _type, 0);
                String busName = bus.value(i, _name, 0);
                String busRevision = bus.value(i, _revision, 0);
                String itemDesc = "businessobject " + normalize(busType) + " " + normalize(busName) + " " + normalize(busRevision);
                trace(2, "check businessobject " + itemDesc);
                new GenericFixer(AdminobjectKind.Type, itemDesc, "mod " + itemDesc + " \"Body HTML\" %s",
                        "\"Body HTML\" attribute value for " + itemDesc + " -> %s",
                        bus.subElem(i, body_html)).process();
                new GenericFixer(AdminobjectKind.Type, itemDesc, "mod " + itemDesc + " \"Body Text\" %s",
                        "\"Body Text\" attribute value for " + itemDesc + " -> %s",
                        bus.subElem(i, body_text)).process();
                new GenericFixer(AdminobjectKind.Type, itemDesc, "mod " + itemDesc + " \"Subject Text\" %s",
                        "\"Subject Text\" attribute value for " + itemDesc + " -> %s",
                        bus.subElem(i, subject_text)).process();
                new GenericFixer(AdminobjectKind.Type, itemDesc, "mod " + itemDesc + " name %s revision %s",
                        "(type, name, revision) is " + itemDesc,
                        bus.subElem(i, _name),bus.subElem(i, _revision)).setNbOfLastSelectablesToFix(2).process();
            }
        }
       
        
        /**
         * Renders the full stack trace of t into a string for the error report.
         */
        private static String getStackTrace(Throwable t) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos);
            t.printStackTrace(pw);
            pw.flush();
            return baos.toString();
        }

        
        /**
         * When any PLMEntity attribute was rewritten, adds one warning holding a table of each
         * former identity with both its PLMEntity and PLMInstance forms. VPLMatt/PLMEntity/A is
         * listed with PLMEntity.A and PLMInstance.A.
         */
        private void plmEntityAttributesPostProcess() {
            if (this.matchingPlmEntityAttributes.size() > 0) {
                StringBuffer sb = new StringBuffer("\n");
                sb.append("  Please double-check the proposed replacements of following attributes in above outputs.\n");
                sb.append("  These attributes have been duplicated in V6R2014x and current tool may have chosen the wrong replacement:\n");
                sb.append("  FORMER ATTRIBUTE                               NEW ATTRIBUTE FOR TYPES                        NEW ATTRIBUTE FOR RELATIONSHIPS\n");
                sb.append("  ---------------------------------------------- ---------------------------------------------- ----------------------------------------------\n");
                // Copied into a list because a HashSet has no order; sorting keeps the table in
                // the same order from run to run.
                List<String> list = new ArrayList<String>(this.matchingPlmEntityAttributes);
                Collections.sort(list);
                for (String s : list) {
                    sb.append(String.format("  %-46s %-46s %s\n", 
                            s,
                            s.replace("VPLMatt@PLMEntity@", "PLMEntity.").replace("VPLMatt/PLMEntity/", "PLMEntity."),
                            s.replace("VPLMatt@PLMEntity@", "PLMInstance.").replace("VPLMatt/PLMEntity/", "PLMInstance.")));
                }
                this.logWarning(sb.toString());
            }
        }

        
        /**
         * Parses the options, opens the files, runs every check in a fixed order, and always dumps
         * the report in finally. It returns 0 when no error was logged and 1 otherwise. Unknown
         * arguments are ignored. A missing value after -o or -t, a file that cannot be opened, or
         * a failing MQL command is caught, logged with its stack trace, and stops the remaining
         * checks.
         */
        private int main(matrix.db.Context context, String[] args) {
            try {
                // deal with arguments
                boolean helpMode = false;
                String outputFileName = null;
                String traceFileName = null;
                for (int i=0; i < args.length; ++i) {
                    if ("-v".equals(args[i]) || "-verbose".equals(args[i])) {
                        // -v or -verbose switches tracing on. -o and -t each consume the next
                        // argument, and -h or --help only sets helpMode, so the other options are
                        // still read.
                        trace = true;
                    }
                    else if ("-o".equals(args[i])) {
                        if (i+1 >= args.length) throw new Exception("Missing argument after -o option");
                        // i is advanced past the option value, so the value is not parsed as an
                        // option itself.
                        outputFileName =  args[++i];
                    }
                    else if ("-t".equals(args[i])) {
                        if (i+1 >= args.length) throw new Exception("Missing argument after -t option");
                        traceFileName =  args[++i];
                    }
                    else if ("-h".equals(args[i]) || "--help".equals(args[i])) {
                        helpMode = true;
                    }
                }
                
                // if help requested
                if (helpMode) {
                    reportStream.println("####");
                    reportStream.println("# Aim of current tool:");
                    reportStream.println("#   Some adminobjects have been renamed during V6R2014x-V6R2015x update; the aim of this tool is to help the customer to");
                    reportStream.println("#   migrate custom adminobjects.  This tool is going to propose MQL upgrade orders. Customer is encouraged to review the");
                    reportStream.println("#   generated orders before applying them.");
                    reportStream.println("# Available options:");
                    reportStream.println("#   -o OUTPUT_FILE_NAME Specifies the output file containing the generated MQL orders (default is standard output)");
                    reportStream.println("#   -t TRACE_FILE_NAME  Specifies the output file containing the traces (default is standard output)");
                    reportStream.println("#   -v                  Asks for traces (verbose mode)");
                    reportStream.println("#   -h                  Prints this help");
                    reportStream.println("####");
                    return 0;
                }
                
                if (outputFileName != null) {
                    // The stream is buffered, so orders are certain to reach the file only after
                    // the flush and close in finally.
                    outputStream = new java.io.PrintStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(outputFileName)));
                    outputStream_toBeClosed = true;
                }
                if (traceFileName != null) {
                    // When -t and -o name the same file, traces share the output stream instead of
                    // opening the file twice, and only the output flag asks for the stream to be
                    // closed.
                    if (!traceFileName.equals(outputFileName)) {
                        traceStream = new java.io.PrintStream(new java.io.BufferedOutputStream(new java.io.FileOutputStream(traceFileName)));
                        traceStream_toBeClosed = true;
                    } else {
                        traceStream = outputStream;
                    }
                }
                
                // main process : deal with each customer adminobject
                this.checkPolicies(context);
                this.checkRules(context);
                this.checkExpressions(context);
                this.checkForms(context);
                this.checkTables(context);
                this.checkQueries(context);
                this.checkMenus(context);
                this.checkCommands(context);
                this.checkTypes(context);
                this.checkRelationships(context);
                this.checkBusinessObjects_eServiceTriggerProgramParameters(context);
                this.checkBusinessObjects_Notification(context);
                this.plmEntityAttributesPostProcess();
            } catch(Exception ex) {
                this.logError(ex.toString().trim() + Impl.getStackTrace(ex));                
            } finally {
                // Runs on success, on failure and for help alike. The report is written before the
                // streams are closed, because it may also go to the output file.
                this.dumpReport();
                if (this.traceStream_toBeClosed) {
                    this.traceStream.flush();
                    this.traceStream.close();
                }
                if (this.outputStream_toBeClosed) {
                    this.outputStream.flush();
                    this.outputStream.close();
                }
                if (this.reportStream_toBeClosed) {
                    this.reportStream.flush();
                    this.reportStream.close();
                }
            }
                        
            // Errors logged inside the fixers count too, so a run that completed every check can
            // still return 1.
            return this.errorList.size()==0 ? 0 : 1;
        }        
        
    }

    
    ////////////////////////////////////////////////////////////////////////////
    // MQL - JPO interface
    ////////////////////////////////////////////////////////////////////////////
    
    /** The constructor for the JPO. */
    public NewNamingImpactHelper_mxJPO (Context context, String[] args)
    {
    }

    /** For mql execution : proposes MQL orders to migrate renamed adminobject references. */
    public int mxMain(Context context, String[] args)
    {
        // A new Impl per call; its streams stay on standard output until main has read the
        // arguments.
        return new Impl().main(context, args);
    }

}
