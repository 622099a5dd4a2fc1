/*
 * Writes a separator-delimited mapping table of schema names, either to standard output or to a
 * file, when run as a program through MQL with a database Context. mxMain reads the optional
 * arguments and opens one transaction. It then passes a single shared MQLCommand and PrintStream
 * through the producers in a fixed order: generateVPLM for types and then relationships,
 * generateUnicorn for the fixed package list and then for the packages found by
 * getCustomERPackages, and finally addHardCodes. Each record has three fields: a package-qualified
 * key, a database name and a kind label of BusinessObject or Connection. The fields are joined by
 * the field separator, and each record ends with the record separator. A failing query throws
 * MatrixException, which mxMain catches to write the message, close any file and abort the
 * transaction.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Holds only static members and is entered through mxMain; the shown code never creates an
 * instance.
 */
public final class generateTCFile_mxJPO
{
    /**
     * Positions in the mxMain args array. Each value is read only when args is long enough, so a
     * field separator can be given only after an output file, and a record separator only after
     * both.
     */
    private static int PARAM_OUTPUT_FILE = 0;
    private static int PARAM_SEP = 1;
    private static int PARAM_RECORDSEP = 2;

    /**
     * Kind label used as the third field of type records; _REL_ is the label used for relationship
     * records.
     */
    private static final String _BUS_ = "BusinessObject";
    private static final String _REL_ = "Connection";
    
    /**
     * Package names that generateUnicorn scans before the custom ones; the static block wraps the
     * list as unmodifiable, so it cannot be changed at run time.
     */
    private static final List<String> _erPackages;
    
    static {
    	final String[] array = {
    			"Document"
    			,"Folder"
    			,"Task"
    			,"Requirement"
    			,"Build"
    			,"Configuration"
    			,"ManufacturingPlan"
    			,"Product"
    			,"ENOBioContent"
    			,"SLMDoc"
    			,"ChangeTask"
    			,"IDFDocument"
    			,"CatiaSystemsReportGeneration"
    			,"SLM"
    			,"EBOM"
    			,"IPLMDicoSampleModeler"
    			,"MaterialUnified"
    			,"DELBlendingTableModel"
    			,"PLMParameter"
    			,"Tag"
    			,"PPRAlternate"
    			,"UPR_Relational"
    	};
    	
    	// Arrays.asList keeps the array order, so records from these packages come out in the
    	// order listed above.
    	_erPackages = Collections.unmodifiableList(Arrays.asList(array));
    }
    
	/**
	 * MQL: tcl { execute program generateTCFile } 
	 * 
	 * @param context
	 * @param args output file, field separator, record separator (all optional)
	 * @throws Exception
	 */
    public static void mxMain(final Context context, final String[] args) throws Exception {
    	PrintStream out = null;
    	String sep = null;
    	String recordSep = null;
    	
    	// Standard output is the default sink. It is replaced by a file only when a first argument
    	// exists, and the later identity checks against System.out decide whether the stream gets
    	// closed.
    	out = System.out;
    	
    	// Defaults are '@' between fields and a newline between records. For example, args =
    	// {"out.txt"} writes to out.txt with both defaults.
    	if (args.length > PARAM_SEP) {
    		sep = args[PARAM_SEP];
    	} else {
    		sep = "@";
    	}
    	
    	if (args.length > PARAM_RECORDSEP) {
    		recordSep = args[PARAM_RECORDSEP];
    	} else {
    		recordSep = "\n";
    	}

		try {
			if (args.length > PARAM_OUTPUT_FILE) {
				// This notice goes to System.out even though the records themselves then go to the
				// file.
				System.out.println("\nPrint to file "+args[PARAM_OUTPUT_FILE]);
				out = new PrintStream(new FileOutputStream(args[PARAM_OUTPUT_FILE]));
			}

			// Starts the transaction that the success path commits and the catch block aborts;
			// every query below runs inside it.
			context.start(false);

			// One MQLCommand is shared by all producers. getError and getResult reflect only the
			// most recent executeCommand, so each caller checks them immediately after its own
			// command.
			final MQLCommand command = new MQLCommand();

	  		// Types come before relationships, which come before package members and the fixed
	  		// entries; the output order follows this call order.
	  		generateVPLM(context, command, out, "type", _BUS_, "VPLMtyp/PLMEntity,PLMEntity", "VPLMtyp/", sep, recordSep);
	  		generateVPLM(context, command, out, "relationship", _REL_, "VPLMrel/PLMInstance,PLMInstance", "VPLMrel/", sep, recordSep);
	  		// System
	  		generateUnicorn(context, command, out, sep, recordSep, _erPackages);
	  		// Custo
	  		generateUnicorn(context, command, out, sep, recordSep, getCustomERPackages(context, command));
	  		// Hardcoded ones
	  		addHardCodes(out, sep, recordSep);

			context.commit();

			// System.out is left open because it is the process-wide stream and later prints would
			// be lost after closing it.
			if (out != System.out) {
				out.close();
			}
		} catch (Exception e) {
			// On any failure the message is written into the same output, so a file target ends
			// with the records already produced, then the error text and a blank line.
			out.print(e.getMessage());
			out.print("\n\n");
			out.flush();
			if (out != System.out) {
				out.close();
			}
			// Rolls back the transaction begun by start. The exception is printed but not
			// rethrown, so the program call itself returns normally.
			context.abort();
			e.printStackTrace();
		}
	}

	/**
	 * Generate pattern: package / name & name & kindOf & recordSep
	 * 
	 * @param context
	 * @param command
	 * @param out
	 * @param kind
	 * @param kindOf
	 * @param pattern
	 * @param prefix
	 * @param sep
	 * @param recordSep
	 * @throws MatrixException
	 */
	static void generateVPLM(final Context context, final MQLCommand command, final PrintStream out,
			final String kind, final String kindOf, final String pattern,
			final String prefix, final String sep, final String recordSep) throws MatrixException {
		// Lists every object of the given kind with three selected values in order: the kindof
		// test against pattern, the package and the name. Values are joined by '=' and records by
		// '#'.
		command.executeCommand(context, "list " + kind + " * select kindof[" + pattern + "] package name dump '=' recordsep '#'");
		// A non-empty error string means the query failed; trim removes surrounding whitespace
		// before the message is thrown to mxMain.
		if (command.getError().length() != 0) {
			throw new MatrixException(command.getError().trim());
		}
		final String[] result = command.getResult().split("#");
		for (int i = 0; i < result.length; i++) {
			final String[] toks = result[i].split("=");
			// Records that do not split into exactly three parts are skipped. This covers a value
			// containing '=' and an empty last value, since split drops trailing empty strings;
			// for example, 'TRUE=pkg=' yields only two parts.
			if (toks.length == 3) {
				// Only objects whose kindof test returned TRUE, in any letter case, and that have
				// both a package and a name are written.
				if ("TRUE".equalsIgnoreCase(toks[0]) && toks[1].length() > 0 && toks[2].length() > 0) {
					String pac = toks[1];
					String name = toks[2];
					// Strips the eight-character 'VPLMpac/' prefix from the package. The name
					// loses the caller's prefix only for the key, while toks[2] keeps the raw name
					// for the second field.
					if (pac.startsWith("VPLMpac/")) {
						pac = pac.substring(8);
					}
					if (name.startsWith(prefix)) {
						name = name.substring(prefix.length());
					}
					// Example with prefix 'VPLMtyp/' and default separators: the record
					// 'TRUE=VPLMpac/Foo=VPLMtyp/Bar' prints 'Foo/Bar@VPLMtyp/Bar@BusinessObject'
					// followed by a newline.
					out.print(pac+"/"+name+sep+toks[2]+sep+kindOf+recordSep);
				}
			}
		}
		// Flushing after each query pushes the records produced so far to the sink before the next
		// query runs.
		out.flush();
	}
	
	/**
	 * Generate pattern: Class|RelationClass / name & name & kind & recordSep
	 * for every type and relationship member of the given packages
	 * 
	 * @param context
	 * @param command
	 * @param out
	 * @param sep
	 * @param recordSep
	 * @param packages
	 * @throws MatrixException
	 */
	static void generateUnicorn(final Context context, final MQLCommand command, final PrintStream out,
			final String sep, final String recordSep, final List<String> packages) throws MatrixException {
		for (final String packName : packages) {
			// Asks for the package's members, one per '#'-separated record. Each member is
			// expected as its kind word, a space, then its name.
			command.executeCommand(context, "print package " + packName + " select member dump '#'");
			if (command.getError().length() != 0) {
				final String error = command.getError();
				// A package that does not exist is only reported on System.out and skipped, so the
				// fixed list may name packages absent from the database. Any other error ends the
				// whole run through mxMain's catch.
				if (error.contains("package") && error.contains("does not exist")) {
					System.out.println("Ignore unexisting package:"+packName);
				} else {
					throw new MatrixException(command.getError().trim());
				}
			} else {
				// Trimming removes the trailing line break, so the last member name carries no
				// whitespace into the output.
				String line = command.getResult().trim();
				
				final String[] result = line.split("#");
				for (int i = 0; i < result.length; i++) {
					String toks;
					// Members starting with neither 'type' nor 'relationship' are ignored. For
					// example, 'type Foo#relationship Bar' prints 'Class/Foo@Foo@BusinessObject'
					// and 'RelationClass/Bar@Bar@Connection', each followed by recordSep.
					if (result[i].startsWith("type")) {
						// The substring skips the kind word and the single space after it: five
						// characters here and thirteen for 'relationship '.
						toks = result[i].substring("type ".length());
						out.print("Class/" + toks + sep + toks + sep + _BUS_  + recordSep);
					} else if (result[i].startsWith("relationship")) {
						toks = result[i].substring("relationship ".length());
						out.print("RelationClass/" + toks + sep + toks + sep + _REL_ + recordSep);
					}
				}
				// Flushed once per package, after all its members are written.
				out.flush();
			}
		}
	}

	/**
	 * Prints the fixed mappings that are not generated from the database
	 * 
	 * @param out
	 * @param sep
	 * @param recordSep
	 */
	static void addHardCodes(final PrintStream out, final String sep, final String recordSep) {
		// Fixed records in the same three-field layout, written after all the queried ones.
		// Nothing removes duplicates, so a key the queries already produced can appear twice in
		// the output.
		out.print("CATKinematic/CATKinJointConnection"+sep+"VPLMtyp/CATKinJointConnection"+sep+_BUS_+recordSep);
		out.print("ENOCLG_CATALOG/ENOCLG_CatalogReference"+sep+"VPLMtyp/ENOCLG_CatalogReference"+sep+_BUS_+recordSep);
		out.print("ENOCLG_CATALOG_DS/ENOCLG_DS_CatalogReference"+sep+"VPLMtyp/ENOCLG_DS_CatalogReference"+sep+_BUS_+recordSep);
		out.print("ENOCLG_CHAPTER/ENOCLG_ChapterReference"+sep+"VPLMtyp/ENOCLG_ChapterReference"+sep+_BUS_+recordSep);
		out.print("ENOCLG_CHAPTER/ENOCLG_Description"+sep+"VPLMtyp/ENOCLG_Description"+sep+_BUS_+recordSep);
		out.print("ENOCLG_CHAPTER_DS/ENOCLG_DS_ChapterReference"+sep+"VPLMtyp/ENOCLG_DS_ChapterReference"+sep+_BUS_+recordSep);
		out.print("SIMItfInterference/SIMItfSimuSpecRepReference"+sep+"VPLMtyp/SIMItfSimuSpecRepReference"+sep+_BUS_+recordSep);
		out.print("DIFModeler06/DIFSymbolRep"+sep+"VPLMtyp/DIFSymbolRep"+sep+_BUS_+recordSep);
		// From here on the second field has no 'VPLMtyp/' prefix, and several keys share one
		// second field; for example, 'Organization' appears for both PLMPosOrganizationRef and
		// PLMPosOrganizationRefCusto.
		out.print("Class/CBPODTClass"+sep+"CBPODTClass"+sep+_BUS_+recordSep);
		out.print("CDM_Document/CDM_Document"+sep+"Document"+sep+_BUS_+recordSep);
    	out.print("CDM_Document/ReferenceDocument"+sep+"Reference Document"+sep+_REL_+recordSep);
    	out.print("ChangeTask/ChangeTask"+sep+"Change Task"+sep+_BUS_+recordSep);
    	out.print("DataVaults/DataVaults"+sep+"Data Vaults"+sep+_REL_+recordSep);
    	out.print("Gate/Gate"+sep+"Gate"+sep+_BUS_+recordSep);
    	out.print("Generic_Document/Generic_Document"+sep+"Generic Document"+sep+_BUS_+recordSep);
    	out.print("ImageHolder/ImageHolder"+sep+"Image Holder"+sep+_BUS_+recordSep);
    	out.print("ImageHolder/ImageHolderConnection"+sep+"Image Holder"+sep+_REL_+recordSep);
    	out.print("Milestone/Milestone"+sep+"Milestone"+sep+_BUS_+recordSep);
    	out.print("PLMPosBuddyList/PLMPosBuddiesCnx"+sep+"List Member"+sep+_REL_+recordSep);
    	out.print("PLMPosBuddyList/PLMPosBuddyListInst"+sep+"Member List"+sep+_REL_+recordSep);
    	out.print("PLMPosBuddyList/PLMPosBuddyListRef"+sep+"Member List"+sep+_BUS_+recordSep);
    	out.print("PLMPosBusinessUnitEmployee/PLMPosBusinessUnitEmployee"+sep+"Business Unit Employee"+sep+_REL_+recordSep);
    	out.print("PLMPosContext/PLMPosWorkingContextInst"+sep+"Assigned Security Context"+sep+_REL_+recordSep);
    	out.print("PLMPosContext/PLMPosWorkingContextRef"+sep+"Security Context"+sep+_BUS_+recordSep);
    	out.print("PLMPosContextOrg/PLMPosContextOrgCnx"+sep+"Security Context Organization"+sep+_REL_+recordSep);
    	out.print("PLMPosContextProject/PLMPosContextProjectCnx"+sep+"Security Context Project"+sep+_REL_+recordSep);
    	out.print("PLMPosContextRole/PLMPosContextRoleCnx"+sep+"Security Context Role"+sep+_REL_+recordSep);
    	out.print("PLMPosDepartmentEmployee/PLMPosDepartmentEmployee"+sep+"Department Employee"+sep+_REL_+recordSep);
    	out.print("PLMPosEmployee/PLMPosEmployee"+sep+"Employee"+sep+_REL_+recordSep);
    	out.print("PLMPosOrganization/PLMPosOrganizationRef"+sep+"Organization"+sep+_BUS_+recordSep);
    	out.print("PLMPosPerson/PLMPosPersonInst"+sep+"Member"+sep+_REL_+recordSep);
    	out.print("PLMPosPerson/PLMPosPersonRef"+sep+"Person"+sep+_BUS_+recordSep);
    	out.print("PLMPosProject/PLMPosProjectInst"+sep+"Sub Project"+sep+_REL_+recordSep);
    	out.print("PLMPosProject/PLMPosProjectRef"+sep+"PnOProject"+sep+_BUS_+recordSep);
    	out.print("PLMPosRole/PLMPosRoleInst"+sep+"Sub Role"+sep+_REL_+recordSep);
    	out.print("PLMPosRole/PLMPosRoleRef"+sep+"Business Role"+sep+_BUS_+recordSep);
    	out.print("Phase/Phase"+sep+"Phase"+sep+_BUS_+recordSep);
    	out.print("PnOBusinessUnitDS/PLMPosBusinessUnit"+sep+"Business Unit"+sep+_BUS_+recordSep);
    	out.print("PnOBusinessUnitDS/PLMPosDivision"+sep+"Division"+sep+_REL_+recordSep);
    	out.print("PnOCompanyDS/PLMPosCompany"+sep+"Company"+sep+_BUS_+recordSep);
    	out.print("PnOCompanyDS/PLMPosSubsidiary"+sep+"Subsidiary"+sep+_REL_+recordSep);
    	out.print("PnODepartmentDS/PLMPosCompanyDepartment"+sep+"Company Department"+sep+_REL_+recordSep);
    	out.print("PnODepartmentDS/PLMPosDepartment"+sep+"Department"+sep+_BUS_+recordSep);
    	out.print("PnOOrganizationDS/PLMPosOrganizationRefCusto"+sep+"Organization"+sep+_BUS_+recordSep);
    	out.print("PnOPersonDS/PLMPosPersonRefCusto"+sep+"Person"+sep+_BUS_+recordSep);
    	out.print("PnOProjectDS/PLMPosProjectRefCusto"+sep+"PnOProject"+sep+_BUS_+recordSep);
    	out.print("PnORoleDS/PLMPosRoleRefCusto"+sep+"Business Role"+sep+_BUS_+recordSep);
    	out.print("ProjectSpace/DataVaults"+sep+"Data Vaults"+sep+_REL_+recordSep);
    	out.print("ProjectSpace/ProjectSpace"+sep+"Project Space"+sep+_BUS_+recordSep);
    	out.print("SLMActivity/SLMActivity"+sep+"Simulation Activity"+sep+_BUS_+recordSep);
    	out.print("SLMActivity/SLMActivityData"+sep+"Simulation Activity Data"+sep+_REL_+recordSep);
    	out.print("SLMActivity/SLMActivityInstance"+sep+"Simulation Activity"+sep+_REL_+recordSep);
    	out.print("SLMCategoryContext/SLMCategoryContext"+sep+"Simulation Category - Context"+sep+_BUS_+recordSep);
    	out.print("SLMCategoryInternalData/SLMCategoryInternalData"+sep+"Simulation Category - Internal Data"+sep+_BUS_+recordSep);
    	out.print("SLMCategoryProduct/SLMCategoryProduct"+sep+"Simulation Category - Product"+sep+_BUS_+recordSep);
    	out.print("SLMCategoryResults/SLMCategoryResults"+sep+"Simulation Category - Results"+sep+_BUS_+recordSep);
    	out.print("SLMCategorySpecifications/SLMCategorySpecifications"+sep+"Simulation Category - Specifications"+sep+_BUS_+recordSep);
    	out.print("SLMCategoryValidatedData/SLMCategoryValidatedData"+sep+"Simulation Category - Validated Data"+sep+_BUS_+recordSep);
    	out.print("SLMDocumentNV/SLMDocumentNV"+sep+"Simulation Document - NonVersioned"+sep+_BUS_+recordSep);
    	out.print("SLMDocumentV/SLMDocumentV"+sep+"Simulation Document - Versioned"+sep+_BUS_+recordSep);
    	out.print("SLMFolder/SLMFolder"+sep+"Simulation Folder"+sep+_BUS_+recordSep);
    	out.print("SLMFolder/SLMFolderInstance"+sep+"Simulation SubFolder"+sep+_REL_+recordSep);
    	out.print("SLMJob/SLMJob"+sep+"Simulation Job"+sep+_BUS_+recordSep);
    	out.print("SLMJob/SLMJobInstance"+sep+"Simulation Job"+sep+_REL_+recordSep);
    	out.print("SLMProcess/SLMProcess"+sep+"Simulation"+sep+_BUS_+recordSep);
    	out.print("SLMTemplate/SLMTemplate"+sep+"Simulation Template"+sep+_BUS_+recordSep);
    	out.print("SLMTemplate/SLMTemplateContentInstance"+sep+"Simulation Template Content"+sep+_REL_+recordSep);
    	out.print("SLMTemplate/SLMTemplateInstantiationCnx"+sep+"Simulation Template"+sep+_REL_+recordSep);
    	out.print("SLMTemplateInstructions/SLMTemplateInstructionsCnx"+sep+"Simulation Template Instructions"+sep+_REL_+recordSep);
    	out.print("Task/Task"+sep+"Task"+sep+_BUS_+recordSep);
    	out.print("TaskCore/Subtask"+sep+"Subtask"+sep+_REL_+recordSep);
    	out.print("TaskCore/TaskDeliverable"+sep+"Task Deliverable"+sep+_REL_+recordSep);
    	out.print("VPLMReqProjChapter/VPLMReqProjChapterReference"+sep+"Chapter"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjChapterCustoDS/VPLMReqProjChapterCustoDSReference"+sep+"Dummy_VPLMReqProjChapterCustoDSReference"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjComment/VPLMReqProjCommentReference"+sep+"Comment"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjCommentCustoDS/VPLMReqProjCommentCustoDSReference"+sep+"Dummy_VPLMReqProjCommentCustoDSReference"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjCommon/VPLMReqProjCommonInstance"+sep+"Specification Structure"+sep+_REL_+recordSep);
    	out.print("VPLMReqProjCustoReq/VPLMReqProjCustoReqReference"+sep+"Customer Requirement"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjCustoReqSpec/VPLMReqProjCustoReqSpecReference"+sep+"Customer Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjCustoRespReqSpec/VPLMReqProjCustoRespReqSpecReference"+sep+"Customer Response Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjCustoSpec/VPLMReqProjCustoSpecReference"+sep+"Customer Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjFeatReqSpec/VPLMReqProjFeatReqSpecReference"+sep+"Feature Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjPrdReqSpec/VPLMReqProjPrdReqSpecReference"+sep+"Product Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjReqSpecification/VPLMReqProjReqSpecificationReference"+sep+"Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjRequirement/VPLMReqProjDerivedRequirementConnection"+sep+"Derived Requirement"+sep+_REL_+recordSep);
    	out.print("VPLMReqProjRequirement/VPLMReqProjRequirementReference"+sep+"Requirement"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjRequirement/VPLMReqProjSubRequirementInstance"+sep+"Sub Requirement"+sep+_REL_+recordSep);
    	out.print("VPLMReqProjSubSysReqSpec/VPLMReqProjSubSysReqSpecReference"+sep+"Sub System Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjSysReqSpec/VPLMReqProjSysReqSpecReference"+sep+"System Requirement Specification"+sep+_BUS_+recordSep);
    	out.print("VPLMReqProjUserReq/VPLMReqProjUserReqReference"+sep+"User Requirement"+sep+_BUS_+recordSep);
    	out.print("VPMDECAssembly/VPMDECAssembly"+sep+"MCAD Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECCT5Assembly/VPMDECCT5Assembly"+sep+"CATProduct"+sep+_BUS_+recordSep);
    	out.print("VPMDECCT5AssemblyForTeam/VPMDECCT5AssemblyForTeam"+sep+"CATProduct For Team"+sep+_BUS_+recordSep);
    	out.print("VPMDECCT5Component/VPMDECCT5Component"+sep+"CATPart"+sep+_BUS_+recordSep);
    	out.print("VPMDECCT5ComponentForTeam/VPMDECCT5ComponentForTeam"+sep+"CATPart For Team"+sep+_BUS_+recordSep);
    	out.print("VPMDECCT5EmbeddedAssembly/VPMDECCT5EmbeddedAssembly"+sep+"CATIA Embedded Component"+sep+_BUS_+recordSep);
    	out.print("VPMDECCT5EmbeddedAssemblyForTeam/VPMDECCT5EmbeddedAssemblyForTeam"+sep+"CATIA Embedded Component For Team"+sep+_BUS_+recordSep);
    	out.print("VPMDECCgrViewable/VPMDECCgrViewable"+sep+"CgrViewable"+sep+_BUS_+recordSep);
    	out.print("VPMDECCgrViewable/VPMDECCgrViewableInstance"+sep+"Viewable"+sep+_REL_+recordSep);
    	out.print("VPMDECComponent/VPMDECComponent"+sep+"MCAD Component"+sep+_BUS_+recordSep);
    	out.print("VPMDECIDFVersionedModel/VPMDECIDFVersionedModel"+sep+"IDF Versioned Model"+sep+_BUS_+recordSep);
    	out.print("VPMDECINVAssembly/VPMDECINVAssembly"+sep+"INV Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECINVAssemblyForTeam/VPMDECINVAssemblyForTeam"+sep+"INV Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECINVComponent/VPMDECINVComponent"+sep+"INV Component"+sep+_BUS_+recordSep);
    	out.print("VPMDECINVComponentForTeam/VPMDECINVComponentForTeam"+sep+"INV Component"+sep+_BUS_+recordSep);
    	out.print("VPMDECINViAssembly/VPMDECINViAssembly"+sep+"INV iAssembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECINViAssemblyForTeam/VPMDECINViAssemblyForTeam"+sep+"INV iAssembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECINViPart/VPMDECINViPart"+sep+"INV iPart"+sep+_BUS_+recordSep);
    	out.print("VPMDECINViPartForTeam/VPMDECINViPartForTeam"+sep+"INV iPart"+sep+_BUS_+recordSep);
    	out.print("VPMDECProEAssembly/VPMDECProEAssembly"+sep+"ProE Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECProEAssemblyInstance/VPMDECProEAssemblyInstance"+sep+"ProE Assembly Instance"+sep+_BUS_+recordSep);
    	out.print("VPMDECProEComponent/VPMDECProEComponent"+sep+"ProE Part"+sep+_BUS_+recordSep);
    	out.print("VPMDECProEComponentInstance/VPMDECProEComponentInstance"+sep+"ProE Part Instance"+sep+_BUS_+recordSep);
    	out.print("VPMDECProEManufactureAssembly/VPMDECProEManufactureAssembly"+sep+"ProE Manufacture"+sep+_BUS_+recordSep);
    	out.print("VPMDECSLWAssembly/VPMDECSLWAssembly"+sep+"SW Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECSLWAssemblyInstance/VPMDECSLWAssemblyInstance"+sep+"SW Assembly Instance"+sep+_BUS_+recordSep);
    	out.print("VPMDECSLWAssemblyInstanceForTeam/VPMDECSLWAssemblyInstanceForTeam"+sep+"SW Assembly Instance"+sep+_BUS_+recordSep);
    	out.print("VPMDECSLWComponent/VPMDECSLWComponent"+sep+"SW Component"+sep+_BUS_+recordSep);
    	out.print("VPMDECSLWComponentInstance/VPMDECSLWComponentInstance"+sep+"SW Component Instance"+sep+_BUS_+recordSep);
    	out.print("VPMDECSLWComponentInstanceForTeam/VPMDECSLWComponentInstanceForTeam"+sep+"SW Component Instance"+sep+_BUS_+recordSep);
    	out.print("VPMDECSubComponent/VPMDECInstance"+sep+"CAD SubComponent"+sep+_REL_+recordSep);
    	out.print("VPMDECUGAssembly/VPMDECUGAssembly"+sep+"UG Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECUGAssemblyForTeam/VPMDECUGAssemblyForTeam"+sep+"UG Assembly"+sep+_BUS_+recordSep);
    	out.print("VPMDECUGComponent/VPMDECUGComponent"+sep+"UG Model"+sep+_BUS_+recordSep);
    	out.print("VPMDECUGComponentForTeam/VPMDECUGComponentForTeam"+sep+"UG Model"+sep+_BUS_+recordSep);
    	out.print("VPMEBOMAlternateConnection/VPMEBOMAlternateConnection"+sep+"Alternate"+sep+_REL_+recordSep);
    	out.print("VPMEBOMProjection/VPMEBOMPartCnx"+sep+"Part Specification"+sep+_REL_+recordSep);
    	out.print("VPMEBOMProjection/VPMEBOMPartInstance"+sep+"EBOM"+sep+_REL_+recordSep);
    	out.print("VPMEBOMProjection/VPMEBOMPartReference"+sep+"Part"+sep+_BUS_+recordSep);
    	out.print("VaultedObjects/VaultedObjects"+sep+"Vaulted Objects"+sep+_REL_+recordSep);
    	out.print("Workspace/VaultedObjects"+sep+"Vaulted Objects"+sep+_REL_+recordSep);
    	out.print("Workspace/Workspace"+sep+"Workspace"+sep+_BUS_+recordSep);
    	out.print("WorkspaceVault/SubVaults"+sep+"Sub Vaults"+sep+_REL_+recordSep);
    	out.print("WorkspaceVault/VaultedDocumentsRev2"+sep+"Vaulted Documents Rev2"+sep+_REL_+recordSep);
    	// This last record omits recordSep, so with the default newline the output ends without a
    	// line break.
    	out.print("WorkspaceVault/WorkspaceVault"+sep+"Workspace Vault"+sep+_BUS_);
    	out.flush();
	}
	
	/**
	 * Lists the custom specialization packages, skipping the VPLMPac/ ones
	 * 
	 * @param context
	 * @param command
	 * @return list of package names
	 * @throws MatrixException
	 */
	private static final List<String> getCustomERPackages(final Context context, final MQLCommand command) throws MatrixException {
		// Names are kept in query order; mxMain hands this list straight to generateUnicorn.
		final List<String> pacs= new ArrayList<String>();
		
		// Selects custom packages whose Specialization property is "Yes" or "TRUE", one name per
		// '#'-separated record.
		command.executeCommand(context, "list package * where 'custom && (property[Specialization].value==\"Yes\" || property[Specialization].value==\"TRUE\")' select name  dump '|' recordsep '#'");
		if (command.getError().length() != 0) {
			throw new MatrixException(command.getError().trim());
		}
		// Trimming removes the trailing line break before splitting, so the last name is clean.
		String[] result = command.getResult().trim().split("#");
		for (int i = 0; i < result.length; i++) {
			// Names beginning with 'VPLMPac/' are excluded; startsWith compares case-sensitively,
			// so only that exact capitalisation is filtered.
			if (!result[i].startsWith("VPLMPac/")) {
				pacs.add(result[i]);
			}
		}
		
		return pacs;
	}
}
