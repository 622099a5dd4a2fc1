/*
 * Flattens the change-log history into CSV files. Transaction-history business objects are
 * queried, optionally filtered by modified date and ordered by origination. For each one, its
 * attached event relationships are fetched and written as one row each to a "detail" file. One row
 * per distinct originating record (the transaction itself or a user fact) goes to a "master" file.
 * Both outputs roll over to a new numbered file every BATCH_SIZE rows, and the row counters, open
 * streams and the set of already-written master ids are shared across all transactions for the
 * whole run, so mxMain must parse options before migrateChangelog runs and closes the streams
 * last.
 */
import com.matrixone.plmql.DataMigrationUtils;
import com.matrixone.plmql.cmd.PLMID;
import com.matrixone.plmql.cmd.history.CommonHistoryDataReader;
import com.matrixone.plmql.cmd.unicorn.dictionary.IPLMDicoServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class ChangelogMigrationToFlattable_mxJPO
{
    
	/**
	 * Business type of the transaction records that the query walks; MX_EVENT_TYPE is the
	 * relationship type whose "to" end is the transaction, used to list a transaction's events.
	 */
	private static final String MX_THR_TYPE                                           = "VPLMtyp/TransactionHistoryRecord";
	private static final String MX_EVENT_TYPE                                         = "VPLMrel/ObjectHistoryRecord";

	/**
	 * Selectables read from each event relationship: derived-from, target and owner identities,
	 * plus the raw history payload parsed later into operation, component and JSON data.
	 */
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMPHYSICALID           = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMLOGICALID            = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMMAJORID              = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_DERIVEDFROMTYPE                 = "attribute[VPLMatt/ObjectHistoryRecord/DerivedFromTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETPHYSICALID                = "attribute[VPLMatt/ObjectHistoryRecord/TARGETPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETLOGICALID                 = "attribute[VPLMatt/ObjectHistoryRecord/TARGETLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETMAJORID                   = "attribute[VPLMatt/ObjectHistoryRecord/TARGETMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_TARGETTYPE                      = "attribute[VPLMatt/ObjectHistoryRecord/TARGETTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERPHYSICALID                 = "attribute[VPLMatt/ObjectHistoryRecord/OWNERPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERLOGICALID                  = "attribute[VPLMatt/ObjectHistoryRecord/OWNERLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERMAJORID                    = "attribute[VPLMatt/ObjectHistoryRecord/OWNERMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_OWNERTYPE                       = "attribute[VPLMatt/ObjectHistoryRecord/OWNERTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_DATAASSTREAM                    = "attribute[VPLMatt/ObjectHistoryRecord/V_DataAsStream]";

	/**
	 * Selectables read once from each transaction record and copied into every detail row of its
	 * events.
	 */
	private static final String CHGLOG_ATT_SELECTABLE_CESTAMP                         = "attribute[VPLMatt/TransactionHistoryRecord/CESTAMP]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONPHYSICALID                = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONPHYSICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONLOGICALID                 = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONLOGICALID]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONMAJORID                   = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONMAJORID]";
	private static final String CHGLOG_ATT_SELECTABLE_ACTIONTYPE                      = "attribute[VPLMatt/TransactionHistoryRecord/ACTIONTYPE]";
	private static final String CHGLOG_ATT_SELECTABLE_USER                            = "attribute[VPLMatt/TransactionHistoryRecord/V_USER]";
	private static final String CHGLOG_ATT_SELECTABLE_ORGANIZATION                    = "attribute[VPLMatt/TransactionHistoryRecord/V_ORG]";
	private static final String CHGLOG_ATT_SELECTABLE_PROJECT                         = "attribute[VPLMatt/TransactionHistoryRecord/V_PROJECT]";
	private static final String CHGLOG_ATT_SELECTABLE_COMMENT                         = "attribute[VPLMatt/TransactionHistoryRecord/COMMENT]";

	/**
	 * User-fact attributes; they are only ever read through MX_FROM, from the event's from-side
	 * object.
	 */
	private static final String CHGLOG_ATT_SELECTABLE_USERFACTNAME                    = "attribute[VPLMatt/UserFact/UserFactName]";
	private static final String CHGLOG_ATT_SELECTABLE_ORDER                           = "attribute[VPLMatt/UserFact/Order]";
	private static final String CHGLOG_ATT_SELECTABLE_STATUS                          = "attribute[VPLMatt/UserFact/Status]";
	private static final String CHGLOG_ATT_SELECTABLE_USERDATA                        = "attribute[VPLMatt/UserFact/UserData]";
	

	private static final String MX_PID_SELECTABLE                                     = "physicalid";
	private static final String MX_ID_SELECTABLE                                      = "id";
	private static final String MX_MODIFIED_SELECTABLE                                = "modified.generic";
	private static final String MX_ORIGINATED_SELECTABLE                              = "originated.generic";
	/**
	 * Prefix that redirects a selectable to the object on the "from" side of a relationship, e.g.
	 * "from.physicalid".
	 */
	private static final String MX_FROM                                               = "from.";	
	private static final String MX_TENANT_SELECTABLE                                  = "tenant.oid";

	/**
	 * Synthetic user-fact names written to master when an event hangs directly off the
	 * transaction: UnderAction when the transaction carries an action physical id, WithoutAction
	 * otherwise.
	 */
	private static final String CHLOG_UF_WITHOUTACTION                                = "LogWithoutAction";			
	private static final String CHLOG_UF_UNDERACTION                                  = "LogUnderAction";

	private static final String OPTION_OUTPUT                                         = "-output";
	private static final String OPTION_AFTER                                          = "-after";
	private static final String OPTION_BEFORE                                         = "-before";
	private static final String OPTION_NO_MOVERELPATH                                 = "-noMoveRelPath";
	private static final String OPTION_NO_LARGEFIELD                                  = "-noLargeField";
	private static final char ESCAPE_CHAR                                             = '\\';
	private static final char EOL_CHAR                                                = '\n';
	/**
	 * Number of transactions fetched per page by the query iterator.
	 */
	private static final short PAGE_SIZE 					                          = 100;
	/**
	 * Maximum data rows per output file before a new numbered file is opened.
	 */
	private static final int BATCH_SIZE 					                          = 20000;
	
	/**
	 * Type codes written to the CSV: 2 when the dictionary maps the PLM type onto a relationship,
	 * 1 otherwise; the component column stays 0 when no component is present.
	 */
	private static final int TYPE_IS_REL                                              = 2;
	private static final int TYPE_IS_BO                                               = 1;

	/**
	 * Starting above BATCH_SIZE forces the first row to open file 1. After a reset to 1 and
	 * BATCH_SIZE increments the counter reaches BATCH_SIZE+1, so each file holds exactly
	 * BATCH_SIZE rows (20000).
	 */
	private int		     		       masterFileRowCounter 			= BATCH_SIZE+1;
	private int		     		       detailFileRowCounter 			= BATCH_SIZE+1;
	/**
	 * Suffix of the next file to open; incremented after each name is built, so files are numbered
	 * 1, 2, 3 and so on.
	 */
	private int		             	   masterFileNum 					= 1;
	private int		       			   detailFileNum       				= 1;
	/**
	 * Events skipped because of -noMoveRelPath or -noLargeField; printed after commit.
	 */
	private int		       			     noMoveRelPathCount 			= 0;
	private int		       			     noLargeFieldCount  			= 0;
	
	/**
	 * Log stream for progress messages and stack traces.
	 */
	private PrintStream 				   ps 								= System.out;		
	/**
	 * Timestamp bounds from -after/-before, inserted verbatim inside quotes in the query's where
	 * clause.
	 */
	private String                         after 							= null;
	private String		                   before 							= null;
	/**
	 * Base path; "-master-N.csv" and "-detail-N.csv" are appended to it.
	 */
	private String		                   outputFileName 					= null;
	private String		                   masterFileName 					= null;
	private String		                   detailFileName 					= null;
	private PrintStream 				   master;
	private PrintStream 				   detail;
	
	/**
	 * Guards close() calls, since master and detail stay null until the first row forces a file
	 * open.
	 */
	private boolean		       			   masterfileOpened   			    = false;
	private boolean                        detailfileOpened 			    = false;
	private boolean		       			   noMoveRelPath            		= false;
	private boolean		       		       noLargeField 			        = false;
	
	/**
	 * Physical ids already written to master. This keeps master rows unique across all
	 * transactions and all rolled files, and it grows for the whole run.
	 */
	private Set<String> 				   userfactList                     = new HashSet<String>();
	
	/**
	 * Prefixes the escape char before backslash, newline or comma, and, when control is true,
	 * before any ISO control character too. For example, a,b becomes a\,b. raw must be non-null,
	 * since raw.length() is called on it.
	 */
	private static String escape(String raw,char escape,boolean control){
		char[] possible={ESCAPE_CHAR,EOL_CHAR,','};

		StringBuilder answer = new StringBuilder(raw.length() + 10);

		final int    rawLen = raw.length();

		for (int i=0 ; i < rawLen ; ++i) {
			char c = raw.charAt(i);

			// A control character gets the prefix here without the list check; any other
			// character, including a comma when control is true, still goes through the list
			// below.
			if (control ? Character.isISOControl(c) : false){
	            answer.append(escape);
			}else{
				boolean escapeIt = false;
				for (int j=0 ; j < possible.length ; ++j) {
					if (c == possible[j]) {
						escapeIt = true;
						break;
					}
				}
	            if (escapeIt)
	            	answer.append(escape);
			}
            // The original character is always kept, after its optional prefix.
            answer.append(c);
		}

		return answer.toString();
	}

	/**
	 * Iterates all transaction records over every owner in the default vault pattern, page by
	 * page, handing each to migrateTransaction; the iterator is closed in finally, even when a
	 * transaction throws.
	 */
	private void migrateChangelog(Context context) throws MatrixException, IOException
    {
        QueryIterator transIter=null;
		try {
			
			Query qry=new Query();
			    qry.setBusinessObjectType(MX_THR_TYPE);
			    qry.setOwnerPattern("*");
			    qry.setVaultPattern(DataMigrationUtils.getDefaultVaultPattern(context));
			    
			StringBuilder whereExpr=new StringBuilder();    
		    // With before=B and after=A the clause is "modified<='B' AND modified>'A'": the upper
		    // bound is inclusive, the lower exclusive, and with neither set no where clause is
		    // applied.
		    if (before!=null && before.length()>0){
		        whereExpr.append("modified<='"+before+"'");
		    }
		    if (before!=null && before.length()>0 && after!=null && after.length()>0){
		        whereExpr.append(" AND ");
		    }
		    if (after!=null && after.length()>0){
		        whereExpr.append("modified>'"+after+"'");
		    }
			if (whereExpr.toString().length()>0){ qry.setWhereExpression(whereExpr.toString()); }
			
			StringList selects = new StringList();
			    selects.add(MX_PID_SELECTABLE);	    
			    selects.add(CHGLOG_ATT_SELECTABLE_CESTAMP);
			    selects.add(CHGLOG_ATT_SELECTABLE_ACTIONPHYSICALID);
			    selects.add(CHGLOG_ATT_SELECTABLE_ACTIONLOGICALID);
			    selects.add(CHGLOG_ATT_SELECTABLE_ACTIONMAJORID);
			    selects.add(CHGLOG_ATT_SELECTABLE_ACTIONTYPE);
			    selects.add(CHGLOG_ATT_SELECTABLE_USER);
			    selects.add(CHGLOG_ATT_SELECTABLE_ORGANIZATION);
			    selects.add(CHGLOG_ATT_SELECTABLE_PROJECT);
			    selects.add(CHGLOG_ATT_SELECTABLE_COMMENT);
			    selects.add(MX_MODIFIED_SELECTABLE);
			    selects.add(MX_ORIGINATED_SELECTABLE);
			    selects.add(MX_TENANT_SELECTABLE);
			    // Event relationship ids attached to the transaction; migrateTransaction reads
			    // them back with this exact key string, so both must stay identical.
			    selects.add("to["+MX_EVENT_TYPE+"]."+MX_ID_SELECTABLE);
			StringList ordBy = new StringList();
			    // Ascending origination order, so the output follows creation order of the
			    // transactions.
			    ordBy.add("+"+MX_ORIGINATED_SELECTABLE);
		    
			transIter = qry.getIterator(context,selects,PAGE_SIZE,ordBy);
		
			while(transIter.hasNext())
			    migrateTransaction(context, transIter.next());

		}finally {
			if (transIter != null){
		       transIter.close();
			}
		}
	}

	/**
	 * Turns one transaction into detail rows, one per attached event, and master rows for each
	 * originating record not yet seen. A transaction with no events writes nothing. All events are
	 * fetched in one call with their own attributes and those of their from-side object.
	 */
	private void migrateTransaction(Context context, BusinessObjectWithSelect btr)
			throws MatrixException, IOException
	{
		String transId = btr.getSelectData(MX_PID_SELECTABLE);
		StringList events = btr.getSelectDataList("to["+MX_EVENT_TYPE+"]."+MX_ID_SELECTABLE);

		if (events != null&&!events.isEmpty()) { 
		try
		{
			StringList relSelects   = new StringList();
					   relSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMPHYSICALID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMLOGICALID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMMAJORID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_DERIVEDFROMTYPE);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_TARGETPHYSICALID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_TARGETLOGICALID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_TARGETMAJORID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_TARGETTYPE);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_OWNERPHYSICALID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_OWNERLOGICALID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_OWNERMAJORID);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_OWNERTYPE);
					   relSelects.add(CHGLOG_ATT_SELECTABLE_DATAASSTREAM);
					   relSelects.add(MX_PID_SELECTABLE);
					   relSelects.add(MX_MODIFIED_SELECTABLE);
					   
					   // The from side is either the transaction itself or a user fact; both cases
					   // are selected here and told apart later by comparing physical ids.
					   relSelects.add(MX_FROM+MX_ID_SELECTABLE);
					   relSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_USERFACTNAME);
					   relSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_ORDER);
					   relSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_STATUS);
					   relSelects.add(MX_FROM+CHGLOG_ATT_SELECTABLE_USERDATA);					   
					   relSelects.add(MX_FROM+MX_PID_SELECTABLE);
					   relSelects.add(MX_FROM+MX_MODIFIED_SELECTABLE);
					   relSelects.add(MX_FROM+MX_ORIGINATED_SELECTABLE);
			RelationshipWithSelectList eventWSList = Relationship.getSelectRelationshipData(context, events.toArray(new String[events.size()]), relSelects);

			int eventSize = eventWSList.size();
			for (int j = 0; j < eventSize; j++) {
				RelationshipWithSelect event = eventWSList.get(j);
				
				// These transaction values are identical for every event in the loop; they are
				// re-read and the dictionary lookup for the action is repeated on each pass.
				String cesTs           = btr.getSelectData(CHGLOG_ATT_SELECTABLE_CESTAMP);
				String actionPid       = btr.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONPHYSICALID);
				String actionLid       = btr.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONLOGICALID );
				String actionMid       = btr.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONMAJORID);
				String action          = btr.getSelectData(CHGLOG_ATT_SELECTABLE_ACTIONTYPE);
                int     actionType     = IPLMDicoServices.isPLMTypeMappedOnRel(context, action) ?TYPE_IS_REL:TYPE_IS_BO;
				String user            = btr.getSelectData(CHGLOG_ATT_SELECTABLE_USER);
				String organization    = btr.getSelectData(CHGLOG_ATT_SELECTABLE_ORGANIZATION);
				String project         = btr.getSelectData(CHGLOG_ATT_SELECTABLE_PROJECT);
				String modifiedTrans   = btr.getSelectData(MX_MODIFIED_SELECTABLE);
				String originatedTrans = btr.getSelectData(MX_ORIGINATED_SELECTABLE);
				String comment         = btr.getSelectData(CHGLOG_ATT_SELECTABLE_COMMENT);
				
				String tenant          = btr.getSelectData(MX_TENANT_SELECTABLE);
				// A missing or empty tenant is written as "1".
				if (tenant==null || tenant.equals("")){
					tenant="1";
				}
				
				String derFrPid        = event.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMPHYSICALID);
				String derFrLid        = event.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMLOGICALID);
				String derFrMid        = event.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMMAJORID);
				String derFrTyp        = event.getSelectData(CHGLOG_ATT_SELECTABLE_DERIVEDFROMTYPE);
				int     derFrType       = IPLMDicoServices.isPLMTypeMappedOnRel(context, derFrTyp) ? TYPE_IS_REL : TYPE_IS_BO;
				String tarPid          = event.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETPHYSICALID);
				String tarLid          = event.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETLOGICALID);				
				String tarMid          = event.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETMAJORID);				
				String tarTyp          = event.getSelectData(CHGLOG_ATT_SELECTABLE_TARGETTYPE);				
                int     tarType         = IPLMDicoServices.isPLMTypeMappedOnRel(context, tarTyp) ?TYPE_IS_REL:TYPE_IS_BO;
				String ownPid          = event.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERPHYSICALID);	
				String ownLid          = event.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERLOGICALID);	
				String ownMid          = event.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERMAJORID);	
				String ownTyp          = event.getSelectData(CHGLOG_ATT_SELECTABLE_OWNERTYPE);	
                int     ownType         = IPLMDicoServices.isPLMTypeMappedOnRel(context, ownTyp) ?TYPE_IS_REL:TYPE_IS_BO;
				String dataAsStream    = event.getSelectData(CHGLOG_ATT_SELECTABLE_DATAASSTREAM);				
				String compPid         = "";
				String compLid         = "";
				String compMid         = "";
				String compTyp         = "";		
                int     compType        = 0;		
				String operation       = "";
				String dataJson        = "";

				// The payload is parsed into a key/value map. "Operation" and "CompInstanceOf" go
				// to their own columns and the remaining keys become a JSON object. For example,
				// {Operation=X, A=1} gives operation X and dataJson {"A":"1"}.
				try (InputStream is = new ByteArrayInputStream(dataAsStream.getBytes(StandardCharsets.UTF_8))) {
					CommonHistoryDataReader parser = new CommonHistoryDataReader(is);
					HashMap<String, String> historyDataMap = parser.getInformations();
					operation = historyDataMap.get("Operation");
					String compInstanceOf = historyDataMap.get("CompInstanceOf");
					if (compInstanceOf != null && !compInstanceOf.isEmpty()) {
						// The component reference is split into pid, lid, mid and type; without
						// one these stay empty and compType stays 0.
						PLMID pid = new PLMID(compInstanceOf);
						compPid = pid.getPid();
						compLid = pid.getLid();
						compMid = pid.getMid();
						compTyp = pid.getTypeName();
						compType = IPLMDicoServices.isPLMTypeMappedOnRel(context, compTyp) ? TYPE_IS_REL : TYPE_IS_BO;
						historyDataMap.remove("CompInstanceOf");
					}
					historyDataMap.remove("Operation");
					JsonObjectBuilder builder = Json.createObjectBuilder();
					for (String key : historyDataMap.keySet()) builder.add(key, historyDataMap.get(key));
					JsonObject dataObject = builder.build();
					dataJson = dataObject.toString();
					// With -noLargeField, an event whose JSON exceeds 2048 chars is dropped
					// entirely, so no master or detail row is written; the continue still closes
					// the stream through try-with-resources.
					if (noLargeField && (dataJson.length()>2048)){
						noLargeFieldCount++;
						continue;
					}
				} 
				
					
				String      modifiedUF = event.getSelectData(MX_MODIFIED_SELECTABLE);				
				String      fromId         = event.getSelectData(MX_FROM+MX_PID_SELECTABLE);
				
				String      fromUFName     = null;
				String      fromUFPos      = null;
				String      fromUFStatus   = null;
				String      fromUFData     = null;
				String      fromPid        = null;
				String      originatedUF   = null;
				
				// An event whose from-side physical id equals the transaction's hangs directly off
				// the transaction. Its master row is then synthesized with position "0", status
				// "0", empty data and the transaction's timestamps.
				if (fromId.equals(transId)) {
					// link from transaction
					if (actionPid!=null && !actionPid.isEmpty() ) {						
						fromUFName    = CHLOG_UF_UNDERACTION;						
					} else {
						fromUFName    = CHLOG_UF_WITHOUTACTION;						
					}
					fromUFPos    = "0";
					fromUFStatus = "0";
					fromUFData   = "";
					fromPid      = transId;
					originatedUF = originatedTrans;
					modifiedUF   = modifiedTrans;
						
				} else {
					// link from UserFact
					fromUFName = event.getSelectData(MX_FROM+CHGLOG_ATT_SELECTABLE_USERFACTNAME);
					// With -noMoveRelPath, events from MOVERELATIONPATH user facts are skipped
					// before any row is written.
					if (noMoveRelPath && fromUFName.equals("MOVERELATIONPATH")) {
						noMoveRelPathCount++;
						continue;
					}
					fromUFPos    = event.getSelectData(MX_FROM+CHGLOG_ATT_SELECTABLE_ORDER);
					fromUFStatus = event.getSelectData(MX_FROM+CHGLOG_ATT_SELECTABLE_STATUS);
					fromUFData   = event.getSelectData(MX_FROM+CHGLOG_ATT_SELECTABLE_USERDATA);
					// The same 2048-char limit as the JSON check, applied to the user fact's data.
					if (noLargeField && (fromUFData.length()>2048)){
						noLargeFieldCount++;
						continue;
					}
					fromPid      = event.getSelectData(MX_FROM + MX_PID_SELECTABLE);
					originatedUF = event.getSelectData(MX_FROM + MX_ORIGINATED_SELECTABLE);
					modifiedUF   = event.getSelectData(MX_FROM + MX_MODIFIED_SELECTABLE);					
				} 
				
					// Both fields are escaped because the rows are comma-separated and the values
					// can contain commas, backslashes or newlines.
					dataJson=escape(dataJson,ESCAPE_CHAR,false);
					fromUFData =escape(fromUFData,ESCAPE_CHAR,false);
				// Rolls the master file when full. The check runs even if this event adds no
				// master row, so a new file can be opened before it gets rows.
				if (masterFileRowCounter > BATCH_SIZE) { 
					masterFileRowCounter = 1;
					if (masterfileOpened){
	                    master.close();	
	                } 
					  masterFileName = outputFileName + "-master-" + masterFileNum + ".csv";
					  masterFileNum++;
					  master = new PrintStream(new FileOutputStream(masterFileName));
					  masterfileOpened = true;
				}				
				// Each originating record is written once. Its columns are pid, tenant,
				// originated, modified, name, data, position and status; only the data is escaped
				// here.
				if (!userfactList.contains(fromPid)){
                    userfactList.add(fromPid);
					master.println(fromPid + "," + tenant + "," + originatedUF + "," + modifiedUF + "," +fromUFName + "," + fromUFData + "," + fromUFPos+","+fromUFStatus);
					masterFileRowCounter++;
				}
				// Rolls the detail file independently of master, so the two sets of files can have
				// different counts.
				if (detailFileRowCounter > BATCH_SIZE) { 
					detailFileRowCounter = 1;
					if (detailfileOpened){
						detail.close();	
					}
					detailFileName =  outputFileName + "-detail-" + detailFileNum + ".csv";
					detailFileNum++;
					detail = new PrintStream(new FileOutputStream(detailFileName));
					detailfileOpened = true;
				}				
				// Detail columns: event pid, originating pid, tenant, event modified, stamp, then
				// action, target, owner, derived-from pid, component, the rest of derived-from,
				// each identity as pid/lid/mid/short type/type code. These are followed by
				// operation, JSON data, user, organization, project, comment and the event's
				// modified date again. Only the JSON and the four text fields are escaped.
				detail.println(event.getSelectData(MX_PID_SELECTABLE) + "," + 
				               fromPid + "," +
				               tenant + "," +
				               event.getSelectData(MX_MODIFIED_SELECTABLE) + "," + 
		                       cesTs + "," + 
		                       actionPid + "," + 
		                       actionLid + "," +
		                       actionMid + "," + 
		                       getM1Type(action) + "," + 
		                       actionType + "," + 
		                       tarPid + "," + 
		                       tarLid + "," + 
		                       tarMid + "," + 
		                       getM1Type(tarTyp) + "," +
		                       tarType + "," +
		                       ownPid + "," + 
		                       ownLid + "," + 
		                       ownMid + "," + 
		                       getM1Type(ownTyp) + "," +
		                       ownType + "," +
		                       derFrPid + "," + 
		                       compPid + "," + 
		                       compLid + "," + 
		                       compMid + "," + 
		                       getM1Type(compTyp) + "," +
		                       compType + "," +
		                       derFrLid + "," + 
		                       derFrMid + "," +
		                       getM1Type(derFrTyp) + "," +
		                       derFrType + "," +
		                       operation + "," + 
		                       dataJson + "," +
		                       escape(user,ESCAPE_CHAR,false) + "," + 
		                       escape(organization,ESCAPE_CHAR,false) + "," + 
		                       escape(project,ESCAPE_CHAR,false) + "," + 
		                       escape(comment,ESCAPE_CHAR,false) + "," + 
		                       event.getSelectData(MX_MODIFIED_SELECTABLE));
				// Counted once per detail row; skipped events never reach this line.
				detailFileRowCounter++;
			}
	
		}catch(Exception e){
					e.printStackTrace(ps);
					throw e;
				}
		}
	}
	
	
	/**
	 * Strips the namespace prefix from a type name. For example, Class/"Foo" gives Foo,
	 * RelationClass/Bar gives Bar and ns/Part gives Part. Only the text up to the first slash is
	 * removed, so a/b/c gives b/c, and a name without a slash, including the empty component type,
	 * is returned unchanged.
	 */
	private String getM1Type(String type){

		String m1type = type;
		if(m1type.startsWith("Class/")){
			m1type = m1type.substring("Class/".length());
			if(m1type.startsWith("\"") && m1type.endsWith("\"")){
				m1type = m1type.substring(1, m1type.length()-1);
			}
		}
		else if(m1type.startsWith("RelationClass/")){
			m1type = m1type.substring("RelationClass/".length());
			if(m1type.startsWith("\"") && m1type.endsWith("\"")){
				m1type = m1type.substring(1, m1type.length()-1);
			}			
		}
		else {
			int pos = type.indexOf('/');
			if (-1 != pos){
				m1type = m1type.substring(pos + 1);
			}
		}
		return m1type;
	}
	
    /**
     * Entry point. Option values are taken from the argument after the flag, and unrecognized
     * arguments are ignored. The migration then runs between start and commit, and any failure
     * aborts and rethrows.
     */
    public void mxMain(Context context, String[] args) throws Exception
    {
       ps.println("Start Time :"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+"\n");
        try {
			int i;
			for (i=0; i<args.length; i++) {
				if (args[i].equals(OPTION_OUTPUT)) {
					i++;
					outputFileName= args[i];
					ps.println("Output File = " + outputFileName);
				}else if (args[i].equals(OPTION_AFTER)) {
					i++;
					after = args[i];
					// Quotes are removed only when the value starts with one, and then every quote
					// in it is removed.
					if(after.startsWith("\"")){
						after=after.replaceAll("\"","");
					}
					ps.println("after TS = "+after);
				}else if (args[i].equals(OPTION_BEFORE)) {
					i++;
                    before = args[i];
					if (before.startsWith("\"")){
                        before=before.replaceAll("\"","");
                    }
					ps.println("before TS = "+before);
				}else if (args[i].equals(OPTION_NO_MOVERELPATH)) {
					noMoveRelPath = true;
					ps.println("no MOVERELATIONPATH userfact exported");
				}else if (args[i].equals(OPTION_NO_LARGEFIELD)) {
					noLargeField = true;
					ps.println("no large field exported");
				}
		
			}

			// Default base path when -output is not given, in the current directory.
			if (null==outputFileName) {
				outputFileName = "./changelogMigration_output";
			}			
			// Starts the transaction that migrateChangelog reads within. It is committed only
			// after every transaction has been exported and aborted in each catch below.
			context.start(false);
			migrateChangelog(context);
			context.commit();
			if(noLargeField) ps.println("Removed "+noLargeFieldCount+" records due to field being to large");		
			if(noMoveRelPath) ps.println("Removed "+noMoveRelPathCount+" MOVERELATIONPATH records");
	    
		}catch(SecurityException se){
			ps.println("Issue with output file (a security manager exists and its checkWrite method denies write access to the file)");	
			se.printStackTrace(ps);
			context.abort();
			throw se;
		}catch(FileNotFoundException fe){
			ps.println("Issue with output file (is a directory rather than a regular file, does not exist but cannot be created, or cannot be opened for any other reason)");	
			fe.printStackTrace(ps);
			context.abort();
			throw fe;
		}catch (Exception e) {
            e.printStackTrace(ps);
            context.abort();
            throw e;
            
        } finally {
			// Closes whichever files are still open on every exit path, so the last partly filled
			// files are flushed.
			if (masterfileOpened) master.close();
			if (detailfileOpened) detail.close();
			ps.println("\nEnd Time :"+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }

    }

}
