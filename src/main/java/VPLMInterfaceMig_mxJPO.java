import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * Deletes the VPLMitf/PLMInstance interface hierarchy. This runs only after checking that no
 * root-type connections exist and that each interface has its matching VPLMrel relationship.
 */
public class VPLMInterfaceMig_mxJPO {
	// Constants
    static final int    ITF                         = 0;
    static final int    REL                         = 1;

    /**
     * These arrays are indexed by ITF (0) and REL (1).
     */
    static final String[] ADMINOBJECT_TYPE           = new String[]{"interface","relationship"};
    static final String[] PREFIX                     = new String[]{"VPLMitf/","VPLMrel/"};
    static final String[] ROOT                       = new String[]{"VPLMitf/PLMInstance","VPLMrel/PLMInstance"}; // = PREFIX + "PLMInstance"
    // interfaces allowed to have no associated relationship
    static final HashSet<String> DISCARDED_PLMINSTANCES     = new HashSet<String>();
    static {
    	// These interfaces pass check2 even without a matching relationship.
    	DISCARDED_PLMINSTANCES.add("VPLMitf/SIMItfSimuSpecRepInstance");
    	DISCARDED_PLMINSTANCES.add("VPLMitf/ENOCLG_ChapterInstance");
    	DISCARDED_PLMINSTANCES.add("VPLMitf/ENOCLG_DS_ChapterInstance");
    }
    /**
     * Dump output is split on this separator, so names are assumed to contain no comma.
     */
    static final String SEP                             = ",";
    
    // Attributes
    final HashSet<String>[] plmInstanceSet               = new HashSet[] {new HashSet<String>(),new HashSet<String>()};
    final Map<String,List<String>> plmInstanceInterfaceInheritance
                                                        = new HashMap<>();
    final List<String> deletedInterfaceList             = new ArrayList<>();
    final PrintStream out                               = System.out;

    // Private Members
	boolean migrationNeeded = true;
	boolean simul = true;
	boolean verbose = false;
	

    public VPLMInterfaceMig_mxJPO(Context context, String[] args) {
	}

	/**
	 * For example, "VPLMitf/Foo" becomes "VPLMrel/Foo". Any other prefix throws.
	 */
	private String itfToRel(String itfName) throws Exception {
    	if (itfName.startsWith(PREFIX[ITF])) {
    		return PREFIX[REL]+itfName.substring(PREFIX[ITF].length());
    	}
    	throw new Exception("Invalid interface name \""+itfName+"\"");
    }
    
    /**
     * MQL wrapper, implements some kind of verbose mode
     * @param context
     * @param command the MQL command to execute
     * @param arg1 optional command parameters
     * @return trimmed MQL result
     * @throws Exception
     */
    private String mqlExecute(Context context,String command, String ...arg1) throws Exception {
    	if (verbose) {
    		out.print("MQLExecute command: \""+command+"\"");
    		for (int i=0;i<arg1.length;i++) {
    			out.print(", $"+(i+1)+"=\""+arg1[i]+"\"");
    		}
    		out.print("\n");
    	}
    	MQLCommand mql = new MQLCommand();
    	
    	// if command reports an error, throw exception
    	mql.executeCommand(context, command, arg1);
    	// Any non-empty MQL error text becomes a MatrixException, even if a result was returned.
    	if (mql.getError().length()!=0) {
    		throw new MatrixException(mql.getError().trim());
    	}
    	// Trim result
    	String returnValue = mql.getResult().trim();
    	if (verbose && returnValue.length()>0) {
    		out.println("MQLExecute result : \""+returnValue+"\"");
    	}
    	return returnValue;
    }

    // Init internal stuff
	private void init(Context context) throws Exception {
		int i;
		// Stays false when the root interface does not exist. Then nothing is deleted and the
		// report shows no work.
		migrationNeeded = false;
		
		// If there's no root interface => nothing to do !
		if (mqlExecute(context, "list interface $1", ROOT[ITF]).length()>0) {
			migrationNeeded = true;
		
			// Compute set of plmInstance from plmInstanceRoot
			for (i=0;i<2;i++) {
				// Selecting name as well as derivative puts the root itself into the set.
				// dumpReport counts on this because clean deletes the root too.
				String str = mqlExecute(context, "print $1 $2 select name derivative dump $3",ADMINOBJECT_TYPE[i], ROOT[i], SEP);
				if (str.length()>0) {
					String[] value = str.split(SEP);
					for (int k=0;k<value.length;k++) {
						plmInstanceSet[i].add(value[k]);
					}
				}
			}

			// Compute map from plmInstance to map of interface descendant (interfaces in role "derivative" in relation "derived" with roots as parent)
			String str = mqlExecute(context, "print interface $1 select $2 $3 dump $4",ROOT[ITF],"derivative.name","derivative.derived",SEP);
			if (str.length()>0) {
				String[] value = str.split(SEP);
				// The dump lists all derivative names first, then their parents in the same order.
				// For example, "A,B,R,A" gives A→R and B→A.
				int half = value.length / 2;
				for (int k=0;k<half;k++) {
					String derivativeName   = value[k];
					String parentName       = value[k+half];
					List<String> derivativeList = plmInstanceInterfaceInheritance.get(parentName);
					if (derivativeList == null) {
						plmInstanceInterfaceInheritance.put(parentName, derivativeList = new ArrayList<>());
					}
					derivativeList.add(derivativeName);
				}
			}
		}
	}

	// Check if some connections are on PLMInstances
	private void check1(Context context) throws Exception {
		// The where clause keeps only connections of exactly the root type. At most five are
		// listed in the error.
		String str = mqlExecute(context, "query connection type $1 vault $2 limit $3 where $4 select $5 physicalid interface",ROOT[REL],"*","5","type=='"+ROOT[REL]+"'","id");
		if (str.length()>0) {
			throw new Exception("Check1: Database contains deprecated PLMInstances : \n"+str);
		}
	}

	// Check relations associated to interfaces derived from PLMInstance
	private void check2(Context context) throws Exception {
		String itfName;
		String relName;
		
		// The root interface is checked as well; it maps to VPLMrel/PLMInstance.
		for (Iterator<String> iter = plmInstanceSet[ITF].iterator(); iter.hasNext(); ) {
			itfName = iter.next();
			relName = itfToRel(itfName);
			if (!plmInstanceSet[REL].contains(relName))	{
				if (!DISCARDED_PLMINSTANCES.contains(itfName)) {
					throw new Exception ("Check2: Issue with interface \""+itfName+"\" : associated relationship \""+relName+"\" is missing");
				}
			}
		}
	}

	// clean 'plmInstance' interface hierarchy recursively
	private void clean(Context context, String plmInstance) throws Exception {
		// Derivatives are deleted before their parent, so each interface goes only after its whole
		// subtree.
		List<String> derivativeList = plmInstanceInterfaceInheritance.get(plmInstance);
		if (derivativeList != null) {
			for (Iterator<String> it = derivativeList.iterator();it.hasNext();) {
				clean(context,it.next());
			}
		}
		
		// delete root interface itself
		mqlExecute(context,"delete interface $1", plmInstance);
		deletedInterfaceList.add(plmInstance);
	}

	private void dumpReport() throws Exception {
		// This runs after the deletions, so a mismatch reports an error without restoring
		// anything. When no migration was needed, both counts are zero.
		if (plmInstanceSet[ITF].size() != deletedInterfaceList.size()) {
			throw new Exception ("Number "+ROOT[ITF]+" derivatives != deleted interfaces ("+plmInstanceSet[ITF].size()+"!="+deletedInterfaceList.size()+")");
		}

		if (migrationNeeded) {out.println("Cleaned interfaces:");
			for (Iterator<String> iter = deletedInterfaceList.iterator(); iter.hasNext();) {
				out.println("delete interface "+iter.next());
			}
		} else {
			out.println("No interface to clean");
		}
	}
	
	private boolean scanArgs(String[] args) throws Exception {
		int i=0;
		while (i<args.length) {
			if ("-verbose".equals(args[i])) {
				verbose=true;
				i++;
			} else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
				out.println("Syntax: VPLMInterfaceMig [-verbose] [-h|-help]");
				// Help makes mxMain return 0 without touching the database.
				return false;
			} else throw new Exception ("Invalide argument \""+args[i]+"\"; syntax is Syntax: VPLMInterfaceMig [-verbose] [-h|-help]");
		}
		return true;
	}
	
    /**
     * mxMain
     * @param context
     * @param args
     * @throws Exception if operation fails
     */
    public int mxMain(Context context, String[] args) throws Exception {
    	if (scanArgs(args)) {
    		try {
	        	try {
	        		// Both checks run before clean, so nothing is deleted if either check fails.
	        		context.setApplication("VPLM");
	                // Init the values of 'plmInstanceSet' and 'plmInstanceInterfaceInheritance' from the associated root interfaces
	                init(context);
	                // Execute clean only if migration is needed
	                if (migrationNeeded) {
	                    // 1. Check that there's no more VPLMrel objects
	                	check1(context);
	                	// 2. Check associated of VPLMitf hierarchy
	                	check2(context);
	                	// 3. Clean
	                	clean(context, ROOT[ITF]);
	                }
                	// 4. Dump report
                	dumpReport();
	            } catch (Exception e) {
	            	if (verbose) {
	            		e.printStackTrace(out);
	            	}
	            	throw e;
	            }
    		} finally {
    			//nothing to do
    		}
    	}
    	return 0;
    }

}
