/*
 * Deletes every instance of selected relationship types, then removes each relationship type and
 * its paired attribute definition, working in time-limited batches through the Matrix Java API and
 * MQL. mxMain parses the command-line options and builds a Scanner of "relationship;attribute"
 * lines from one of three sources: a file, the relationships whose given property is true, or the
 * built-in table. It then hands that Scanner to multivalCleanup. multivalCleanup processes the
 * lines in order, deleting instances in separately committed batches and stopping early when the
 * hour budget runs out. A failure aborts the open transaction, and mxMain returns 1.
 */
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class multivalCleanup_mxJPO
{
/**
 * Each line is "relationship;attribute", where the attribute name is the relationship name with
 * its first segment changed and "~1" appended, the same form the -p branch builds. mxMain uses
 * this table when neither -f nor -p is given.
 */
static final String defaultMappings = "VPLMrel/BSEPathwayExtension/TherapeuticalAreas;VPLMatt/BSEPathwayExtension/TherapeuticalAreas~1\n"+
"VPLMrel/CATAsm3DPosition/V_GeometryExpected;VPLMatt/CATAsm3DPosition/V_GeometryExpected~1\n"+
"VPLMrel/CATComponentsFamilyExtensionOnElement/V_CharacteristicsValues;VPLMatt/CATComponentsFamilyExtensionOnElement/V_CharacteristicsValues~1\n"+
"VPLMrel/CATComponentsFamilyProxyToElement/V_CharacteristicsValues;VPLMatt/CATComponentsFamilyProxyToElement/V_CharacteristicsValues~1\n"+
"VPLMrel/CATComponentsFamilyReference/V_CharacteristicsTitles;VPLMatt/CATComponentsFamilyReference/V_CharacteristicsTitles~1\n"+
"VPLMrel/CATMCXMechanicalConnection/V_ExtendedRole;VPLMatt/CATMCXMechanicalConnection/V_ExtendedRole~1\n"+
"VPLMrel/CATMCXMechanicalConnectionInstance/V_ExtendedRole;VPLMatt/CATMCXMechanicalConnectionInstance/V_ExtendedRole~1\n"+
"VPLMrel/CATMpgReference/V_TargetIdentifier;VPLMatt/CATMpgReference/V_TargetIdentifier~1\n"+
"VPLMrel/CATMpgReference/V_TargetStamp;VPLMatt/CATMpgReference/V_TargetStamp~1\n"+
"VPLMrel/DELAsmProcessOutputStatusExt/V_ListUpdateStamp_1;VPLMatt/DELAsmProcessOutputStatusExt/V_ListUpdateStamp_1~1\n"+
"VPLMrel/DELAsmProcessOutputStatusExt/V_ListUpdateStamp_2;VPLMatt/DELAsmProcessOutputStatusExt/V_ListUpdateStamp_2~1\n"+
"VPLMrel/DELAsmUnitRef/V_LinkedProcess;VPLMatt/DELAsmUnitRef/V_LinkedProcess~1\n"+
"VPLMrel/DELLmiDetailedMaterialPathCnx/V_Priorities1;VPLMatt/DELLmiDetailedMaterialPathCnx/V_Priorities1~1\n"+
"VPLMrel/DELLmiDetailedMaterialPathCnx/V_Priorities2;VPLMatt/DELLmiDetailedMaterialPathCnx/V_Priorities2~1\n"+
"VPLMrel/DELLmiDetailedMaterialPathCnx/V_Proportions1;VPLMatt/DELLmiDetailedMaterialPathCnx/V_Proportions1~1\n"+
"VPLMrel/DELLmiDetailedMaterialPathCnx/V_Proportions2;VPLMatt/DELLmiDetailedMaterialPathCnx/V_Proportions2~1\n"+
"VPLMrel/DELLmi_relativePosition/V_CandidateResourceRelativePosition;VPLMatt/DELLmi_relativePosition/V_CandidateResourceRelativePosition~1\n"+
"VPLMrel/DELWkiDataCollectReference/V_WIDC_PossibleNumberValues;VPLMatt/DELWkiDataCollectReference/V_WIDC_PossibleNumberValues~1\n"+
"VPLMrel/DELWkiDataCollectReference/V_WIDC_PossibleStringValues;VPLMatt/DELWkiDataCollectReference/V_WIDC_PossibleStringValues~1\n"+
"VPLMrel/DELWkiExecDataCollectReference/V_WIDC_PossibleNumberValues;VPLMatt/DELWkiExecDataCollectReference/V_WIDC_PossibleNumberValues~1\n"+
"VPLMrel/DELWkiExecDataCollectReference/V_WIDC_PossibleStringValues;VPLMatt/DELWkiExecDataCollectReference/V_WIDC_PossibleStringValues~1\n"+
"VPLMrel/DELWkiExecSignOffReference/V_WISignOff_Actors;VPLMatt/DELWkiExecSignOffReference/V_WISignOff_Actors~1\n"+
"VPLMrel/DELWkiSignOffReference/V_WISignOff_Actors;VPLMatt/DELWkiSignOffReference/V_WISignOff_Actors~1\n"+
"VPLMrel/DIFView/V_DIF3DMatrix;VPLMatt/DIFView/V_DIF3DMatrix~1\n"+
"VPLMrel/EnsFilter/V_DeclaredProvidedPartTypes;VPLMatt/EnsFilter/V_DeclaredProvidedPartTypes~1\n"+
"VPLMrel/HVAC_Logical_Port_Size_Connection/V_EquivalentDiameter;VPLMatt/HVAC_Logical_Port_Size_Connection/V_EquivalentDiameter~1\n"+
"VPLMrel/PLMAsd_FastenerInstance/V_FastenerNameList;VPLMatt/PLMAsd_FastenerInstance/V_FastenerNameList~1\n"+
"VPLMrel/PLMCCDWorkspaceRef/V_MemberList;VPLMatt/PLMCCDWorkspaceRef/V_MemberList~1\n"+
"VPLMrel/PLMCfgExpression/V_DnfOverflow;VPLMatt/PLMCfgExpression/V_DnfOverflow~1\n"+
"VPLMrel/PLMCfgExpression/V_IoExprOverflow;VPLMatt/PLMCfgExpression/V_IoExprOverflow~1\n"+
"VPLMrel/PLMCheck/V_CorrectFunction;VPLMatt/PLMCheck/V_CorrectFunction~1\n"+
"VPLMrel/PLMDELProdSysImplCnx/V_RelativePosition;VPLMatt/PLMDELProdSysImplCnx/V_RelativePosition~1\n"+
"VPLMrel/PLMDELProdSysImplCnx/V_StateTypes;VPLMatt/PLMDELProdSysImplCnx/V_StateTypes~1\n"+
"VPLMrel/PLMDMTDocument/V_Keywords;VPLMatt/PLMDMTDocument/V_Keywords~1\n"+
"VPLMrel/PLMFluidSysPortSize/V_NominalSize;VPLMatt/PLMFluidSysPortSize/V_NominalSize~1\n"+
"VPLMrel/PLMPIMMetricReferenceClashContact/V_Itf_BoundingBox;VPLMatt/PLMPIMMetricReferenceClashContact/V_Itf_BoundingBox~1\n"+
"VPLMrel/PLMPIMMetricReferenceClashContact/V_Itf_FirstPointFoundClash;VPLMatt/PLMPIMMetricReferenceClashContact/V_Itf_FirstPointFoundClash~1\n"+
"VPLMrel/PLMPIMMetricReferenceClashContact/V_Itf_SecondPointFoundClash;VPLMatt/PLMPIMMetricReferenceClashContact/V_Itf_SecondPointFoundClash~1\n"+
"VPLMrel/PLMPIMMetricReferenceClearance/V_Itf_BoundingBox;VPLMatt/PLMPIMMetricReferenceClearance/V_Itf_BoundingBox~1\n"+
"VPLMrel/PLMPIMMetricReferenceClearance/V_Itf_Distance_Min_Point1;VPLMatt/PLMPIMMetricReferenceClearance/V_Itf_Distance_Min_Point1~1\n"+
"VPLMrel/PLMPIMMetricReferenceClearance/V_Itf_Distance_Min_Point2;VPLMatt/PLMPIMMetricReferenceClearance/V_Itf_Distance_Min_Point2~1\n"+
"VPLMrel/PLMPIMMetricReferenceClearance/V_Itf_FirstPointFoundClearance;VPLMatt/PLMPIMMetricReferenceClearance/V_Itf_FirstPointFoundClearance~1\n"+
"VPLMrel/PLMPIMMetricReferenceClearance/V_Itf_SecondPointFoundClearance;VPLMatt/PLMPIMMetricReferenceClearance/V_Itf_SecondPointFoundClearance~1\n"+
"VPLMrel/PLMPIMMetricReferenceContact/V_Itf_BoundingBox;VPLMatt/PLMPIMMetricReferenceContact/V_Itf_BoundingBox~1\n"+
"VPLMrel/PLMPIMMetricReferenceContact/V_Itf_FirstPointFoundContact;VPLMatt/PLMPIMMetricReferenceContact/V_Itf_FirstPointFoundContact~1\n"+
"VPLMrel/PLMPIMMetricReferenceContact/V_Itf_SecondPointFoundContact;VPLMatt/PLMPIMMetricReferenceContact/V_Itf_SecondPointFoundContact~1\n"+
"VPLMrel/PLMPosAbstractTableRef/V_row_data;VPLMatt/PLMPosAbstractTableRef/V_row_data~1\n"+
"VPLMrel/PLMReference/V_ProjectApplicability;VPLMatt/PLMReference/V_ProjectApplicability~1\n"+
"VPLMrel/PLMReqSpecifyHowToCnx/V_Contextual_Req_Info;VPLMatt/PLMReqSpecifyHowToCnx/V_Contextual_Req_Info~1\n"+
"VPLMrel/PLMRuleBaseComponent/V_Body;VPLMatt/PLMRuleBaseComponent/V_Body~1\n"+
"VPLMrel/PLMRuleBaseComponent/V_Variables;VPLMatt/PLMRuleBaseComponent/V_Variables~1\n"+
"VPLMrel/PLM_HasDegreeOfFreedom/V_ListOfDOFs;VPLMatt/PLM_HasDegreeOfFreedom/V_ListOfDOFs~1\n"+
"VPLMrel/PipLogicalPart/V_PartAttrNames;VPLMatt/PipLogicalPart/V_PartAttrNames~1\n"+
"VPLMrel/PipLogicalPart/V_PartAttrValues;VPLMatt/PipLogicalPart/V_PartAttrValues~1\n"+
"VPLMrel/RFLPLMFunctionalReferenceCusto1/Boolean_List;VPLMatt/RFLPLMFunctionalReferenceCusto1/Boolean_List~1\n"+
"VPLMrel/RFLPLMFunctionalReferenceCusto1/Date_List;VPLMatt/RFLPLMFunctionalReferenceCusto1/Date_List~1\n"+
"VPLMrel/RFLPLMFunctionalReferenceCusto1/Double_List;VPLMatt/RFLPLMFunctionalReferenceCusto1/Double_List~1\n"+
"VPLMrel/RFLPLMFunctionalReferenceCusto1/Enum_List;VPLMatt/RFLPLMFunctionalReferenceCusto1/Enum_List~1\n"+
"VPLMrel/RFLPLMFunctionalReferenceCusto1/Integer_List;VPLMatt/RFLPLMFunctionalReferenceCusto1/Integer_List~1\n"+
"VPLMrel/RFLPLMFunctionalReferenceCusto1/String_List;VPLMatt/RFLPLMFunctionalReferenceCusto1/String_List~1\n"+
"VPLMrel/SIMItfContextOfInterference/V_Itf_Location_In_Context;VPLMatt/SIMItfContextOfInterference/V_Itf_Location_In_Context~1";

	/**
	 * Printed for -h and again whenever mxMain catches an exception.
	 */
	static final String helpSyntax = "multivalCleanup -t <MAXTIME_IN_HOURS> [{-f <FILENAME> | -p [<PROPERTY>]}] [-v] [-h]";

	/**
	 * The constructor keeps no state; all work starts in mxMain.
	 */
	public multivalCleanup_mxJPO (Context context, String[] args) throws Exception
	{
	}

	/**
	 * Serves both as the query iterator's page size and as the number of deletions per committed
	 * transaction.
	 */
	final short NB_OBJECTS = 2500;

	/**
	 * Returns false only when an exception occurs; stopping because time ran out still returns
	 * true. The caller must not hold a transaction open, because each batch starts and commits its
	 * own.
	 */
	public boolean multivalCleanup (Context context, Scanner input, int maxhours, boolean verbose)
	{
		// Both are kept outside the try block so the catch can close the iterator and abort only a
		// transaction that is actually open.
		RelationshipQueryIterator itObject = null;
		boolean bStarted = false;
		try
		{
			if (context.isTransactionActive())
				throw new Exception("Transaction must not be active to use multivalCleanup");

			// The cast to long comes before the multiplication, so large hour counts do not
			// overflow int; for example, 3 hours becomes 10,800,000 ms.
			long maxtime = (long)maxhours*1000*60*60;
			long timeleft=maxtime;
			long timeStart = System.currentTimeMillis();

			//----------
			// input processing
			//----------

			while (input.hasNextLine() && timeleft > 0) {
				// Input is read only while time remains, so once the budget is spent, the lines
				// still unread are skipped entirely.
				String line = input.nextLine();

				// A malformed line stops the whole run, not just that entry.
				if (!line.contains(";"))
					throw new Exception("input not valid: " + line);

				String[] toks = line.split(";");
				String sRel = toks[0];
				String sAtt = toks[1];

				int nRelFound=0;
				int nAttFound=0;

				// One MQLCommand is reused for both existence checks and both deletions of this
				// line.
				MQLCommand cmd = new MQLCommand();
				boolean bOK;
				
				//----------
				// test existence of relationship and attribute
				//----------

				bOK = cmd.executeCommand(context, "list relationship \"" + sRel + "\";");
				// Error text is checked before the boolean result, so an MQL message surfaces as a
				// MatrixException carrying that text.
				if (cmd.getError().length() != 0)
					throw new MatrixException(cmd.getError().trim());
				if (!bOK)
					throw new Exception("error with mql executeCommand");
				// A non-empty listing is taken to mean the type exists.
				if (cmd.getResult().trim().length() != 0)
					nRelFound=1;

				bOK = cmd.executeCommand(context, "list attribute \"" + sAtt + "\";");
				if (cmd.getError().length() != 0)
					throw new MatrixException(cmd.getError().trim());
				if (!bOK)
					throw new Exception("error with mql executeCommand");
				if (cmd.getResult().trim().length() != 0)
					nAttFound=1;

				// The relationship and the attribute must both exist or both be absent; a
				// half-deleted pair is reported as inconsistent input.
				if ((nRelFound!=0 && nAttFound==0)||(nRelFound==0 && nAttFound!=0))
					throw new Exception("inconsistent input: one of relationship or attribute does not exist");

				// When both are absent, the pair is treated as already cleaned, so rerunning after
				// a completed pair just reports OK.
				if (nRelFound==0 && nAttFound==0)	{
					System.out.println("processing objects of relationship type " + sRel + ": OK");
					continue;
				}

				//----------
				// cleanup
				//----------

				System.out.println("processing objects of relationship type " + sRel + "...");

				int nbDeletedObject=0;
				boolean bEnd=false;

				// Each pass builds a fresh query and transaction, because committed deletions
				// change what remains to be iterated.
				while (!bEnd)
				{
					RelationshipQuery query = new RelationshipQuery();
					query.setRelationshipType(sRel);
					query.setWhereExpression("");
					query.setVaultPattern("*");

					StringList selects = new StringList();
					selects.add("id");

					// Stays true unless a batch fills exactly. For example, 6000 instances are
					// removed in passes of 2500, 2500 and 1000, and the third pass ends the loop.
					// With exactly 5000 instances, a third, empty pass is needed to confirm none
					// remain.
					bEnd=true;

					//----------
					// relationships deletion, committed every NB_OBJECTS while time is left
					//----------

					context.start(true);
					bStarted = true;

					// The query has an empty where expression and the vault pattern "*", so it
					// returns every instance of the type.
					itObject = query.getIterator(context, selects, NB_OBJECTS);

					while (itObject.hasNext()) {
						RelationshipWithSelect rel = itObject.next();
						rel.remove(context);
						nbDeletedObject++;

						// Commit and reset object query
						if (nbDeletedObject%NB_OBJECTS==0)	{
							if (verbose)
								System.out.println("commit ("+nbDeletedObject+")");

							// Leaving the iterator here lets the full batch be committed before
							// the next query is run.
							bEnd=false;
							break;
						}
					}

					// Time is checked only between batches, so a run can exceed maxhours by the
					// length of one batch.
					timeleft=maxtime-(System.currentTimeMillis()-timeStart);
					if (timeleft <= 0)
						bEnd=true;
					// The iterator is closed before the commit, and nulling it keeps the catch
					// from closing it twice.
					itObject.close();
					itObject = null;
					context.commit();
					bStarted = false;
				}

				//----------
				// summary
				//----------

				long timeElapsed = System.currentTimeMillis()-timeStart;
				// The zone is fixed to GMT so that an elapsed duration formatted as a Date starts
				// at zero hours.
				DateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));

				// Only counts above 1 get the plural, so zero prints "0 object".
				String s=nbDeletedObject+" object";
				if (nbDeletedObject>1)
					s+="s";
				s+=" deleted (";
				if (timeleft <= 0)
					s+="maxtime reached, ";
				// The hours are printed separately so that runs of 24 hours or more display
				// correctly, and substring(2) drops the formatter's own hour field. For example,
				// 90,061,000 ms gives "25" plus ":01:01", which is "25:01:01".
				s+="time elapsed "+String.format("%02d", timeElapsed/3600000)+sdf.format(new Date(timeElapsed)).substring(2)+")";
				System.out.println(s);

				//----------
				// relationship and attribute deletion (if maxtime not reached)
				//----------

				if (timeleft>0)	{

					// This runs only when the time check after the last batch left time over, so
					// definitions are kept whenever instances may remain and a later run can
					// resume.
					System.out.println("delete relationship " + sRel);
					bOK = cmd.executeCommand(context, "del relationship \"" + sRel + "\";");
					if (cmd.getError().length() != 0)
						throw new MatrixException(cmd.getError().trim());
					if (!bOK)
						throw new Exception("error with mql executeCommand");

					System.out.println("delete attribute " + sAtt);
					bOK = cmd.executeCommand(context, "del attribute \"" + sAtt + "\";");
					if (cmd.getError().length() != 0)
						throw new MatrixException(cmd.getError().trim());
					if (!bOK)
						throw new Exception("error with mql executeCommand");
				}
			}

			//----------
			// final message
			//----------

			if (timeleft>0)
				System.out.println("Cleanup completed");
			else
				System.out.println("Cleanup not completed (maxtime reached)");
		}
		catch (Exception e)
		{
			// Any failure ends the whole run, but batches that were already committed stay
			// deleted.
			System.err.println("ERROR:" + e.toString());
			e.printStackTrace();
			// Failures while closing or aborting are only printed, so the method still returns
			// false.
			try {
				if (itObject != null)
					itObject.close();
				if (bStarted)
					context.abort();
			} catch (MatrixException me) {
				me.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns 0 after a successful cleanup or after printing help, and 1 after any parse, input or
	 * cleanup error.
	 */
	public int mxMain (Context context, String[] args) 
	{
		try
		{
			//----------
			// variables
			//----------

			// the default input
			String sDefaultMappings = defaultMappings;
			// the default property for {-p option}
			String sDefaultProperty = "ObsoleteMultiValDataModel";

			// Zero means "not given"; an explicit "-t 0" is rejected the same way further down.
			int maxhours=0;

			String s, sFileName="";
			boolean verbose=false;
			boolean bHelp=false;
			// Records each option letter seen, so repeating an option or combining -f with -p
			// falls through to the parse error.
			String sOptionsFound="";
			int i;

			//----------
			// options parsing
			//----------

			for (i=0; i < args.length; i++) {
				// Arguments are echoed only after -v has been parsed, so the ones before it are
				// not shown.
				if (verbose)
					System.out.println("arg=" + args[i]);

				if (args[i].equals("-f") && !sOptionsFound.contains("f") && !sOptionsFound.contains("p")) {
					sOptionsFound+="f";
					// -f requires a following value that does not start with '-'.
					if (i+1 == args.length || args[i+1].charAt(0) == '-')
						throw new Exception("parse error in command line");
					sFileName = args[++i];
				} else if (args[i].equals("-p") && !sOptionsFound.contains("p") && !sOptionsFound.contains("f")) {
					sOptionsFound+="p";
					// The -p value is optional; if the next argument is missing or starts with
					// '-', the default property name is kept.
					if (i+1 < args.length && args[i+1].charAt(0) != '-') {
						sDefaultProperty = args[++i];
					}
				} else if (args[i].equals("-t") && !sOptionsFound.contains("t")) {
					sOptionsFound+="t";
					if (i+1 == args.length || args[i+1].charAt(0) == '-')
						throw new Exception("parse error in command line");
					// A non-numeric value throws NumberFormatException, which the catch below
					// turns into help text and return code 1.
					maxhours = Integer.parseInt(args[++i]);
				} else if (args[i].equals("-v") && !sOptionsFound.contains("v")) {
					sOptionsFound+="v";
					verbose=true;
				} else if (args[i].equals("-h") && !sOptionsFound.contains("h")) {
					sOptionsFound+="h";
					bHelp=true;
				} else {
					throw new Exception("parse error in command line");
				}
			}

			// Help needs no -t and deletes nothing.
			if (bHelp) {
				System.out.println(helpSyntax);
			} else {
				Scanner inputs;

				if (maxhours==0)
					throw new Exception("maxtime must be defined");

				if (sOptionsFound.contains("f")) {
					// if -f
					inputs = new Scanner(new File(sFileName));
				} else if (sOptionsFound.contains("p")) {
					// if -p
					MQLCommand cmd = new MQLCommand();
					// The dump separator yields one "name;value" line per relationship type.
					boolean bOK = cmd.executeCommand(context, "list relationship select name property["+sDefaultProperty+"].value dump \";\"");
					if (cmd.getError().length() != 0)
						throw new MatrixException(cmd.getError().trim());

					if (!bOK)
						throw new MatrixException("error with mql executeCommand");

					s = cmd.getResult().trim();

					String sInputs = "";
					Scanner rels=new Scanner(s);
					String relName, propertyValue;
					while (rels.hasNextLine()) {
						String line = rels.nextLine();
						// Lines without a separator are skipped silently here, whereas
						// multivalCleanup rejects them.
						if (line.contains(";"))	{
							String[] toks = line.split(";");
							relName = toks[0];
							propertyValue = toks[1];
							// Only a value of "true", in any case, selects the type. The attribute
							// name is derived as in the default table, so
							// "VPLMrel/PLMCheck/V_CorrectFunction" pairs with
							// "VPLMatt/PLMCheck/V_CorrectFunction~1".
							if (propertyValue.equalsIgnoreCase("true"))
								sInputs += relName+";"+relName.replace("VPLMrel","VPLMatt")+"~1\n";
						}
					}

					inputs=new Scanner(sInputs);
				} else {
					// Used when neither -f nor -p was given.
					inputs = new Scanner(sDefaultMappings);
				}

				//----------
				// call multivalCleanup
				//----------

				boolean cleaned = multivalCleanup(context, inputs, maxhours, verbose);
				// Closing the Scanner also releases the file opened for -f.
				inputs.close();
				if (!cleaned)
					return 1;

			}
		}
		catch (Exception e)
		{
			// The syntax is printed for every exception, including a missing file or an unknown
			// option.
			System.out.println(helpSyntax);
			System.err.println("EXCEPTION: " + e.toString());
			e.printStackTrace();
			return 1;
		}

		return 0;
	}
}
