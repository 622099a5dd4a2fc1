/*
 * Writes one text line per SemanticRelation path, holding its owner, IDRel, Role, Semantics,
 * RoleSemantics, a bracketed listing of its elements, PrivateData and the
 * SyncDomain/SyncSpec/SyncValue triple, with fields separated by "|". argv[0] names an output file
 * (standard output otherwise) and argv[1] gives an optional maximum number of paths. mxMain reads
 * each path's selected values by position and hands the element-level lists to printPath, which
 * combines them into per-element tuples. A failure prints its message and aborts the transaction
 * but is not rethrown, so the caller sees a normal return.
 */
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.StringList;

public final class outputSR_after_mxJPO
{
	private static final int PARAM_OUTPUT_FILE = 0;
	private static final int PARAM_LIMIT = 1;

	private static final String sel_Owner          = "owner.physicalid";
	private static final String sel_RoleSemantics  = "attribute[RoleSemantics]";
	private static final String sel_Semantics      = "attribute[Semantics]";
	private static final String sel_AppIndex       = "attribute[AppIndex]";
	private static final String sel_Role           = "attribute[Role]";
	private static final String sel_IDRel          = "attribute[IDRel]";
	private static final String sel_PrivateData    = "attribute[PrivateData]";
	private static final String sel_OutOfScopes    = "attribute[OutOfScopes]";
	/**
	 * The element.* selectables come back as one string per path, which printPath splits into
	 * per-element values on the character with code 7.
	 */
	private static final String sel_TargetPIDs     = "element.physicalid";
	private static final String sel_TargetLIDs     = "element.logicalid";
	private static final String sel_TargetMIDs     = "element.majorid";
	private static final String sel_TargetTypes    = "element.type";
	private static final String sel_ProxyStamps    = "element.proxystamp";
	private static final String sel_ProxyStampRelevancies    = "element.relevant";
	private static final String sel_SyncDomain     = "attribute[SyncDomain]";
	private static final String sel_SyncSpec       = "attribute[SyncSpec]";
	private static final String sel_SyncValue      = "attribute[SyncValue]";

	public static void mxMain(Context argContext,String[] argv) throws Exception
	{
		// 0 = output file
		// 1 = limit
		int limit = -1;
		boolean limited = false;
		String separator = "|";
		String eol = "\n";
		// With a limit argument the loop stops once that many paths have been printed, and a limit
		// of 0 or less prints none; without the argument limit stays negative and is ignored.
		if(PARAM_LIMIT<argv.length)
		{
			limited = true;
			limit = Integer.parseInt(argv[PARAM_LIMIT]);
		}

		PathQueryIterator	itr = null;
		PrintStream		ps  = System.out;
		try
		{
			if(PARAM_OUTPUT_FILE<argv.length)
			{
				System.out.println("\nPrint to file " + argv[PARAM_OUTPUT_FILE]);
				ps = new PrintStream(new FileOutputStream(argv[PARAM_OUTPUT_FILE]));
			}

			PathQuery q = new PathQuery();
			q.setPathType("SemanticRelation");

			StringList selectBOs = new StringList();
			selectBOs.add(sel_Owner);
			selectBOs.add(sel_RoleSemantics);
			selectBOs.add(sel_Semantics);
			selectBOs.add(sel_AppIndex);
			selectBOs.add(sel_Role);
			selectBOs.add(sel_IDRel);
			selectBOs.add(sel_PrivateData);
			selectBOs.add(sel_TargetPIDs);
			selectBOs.add(sel_TargetLIDs);
			selectBOs.add(sel_TargetMIDs);
			selectBOs.add(sel_TargetTypes);
			selectBOs.add(sel_ProxyStamps);
			selectBOs.add(sel_ProxyStampRelevancies);
			selectBOs.add(sel_OutOfScopes);
			selectBOs.add(sel_SyncDomain);
			selectBOs.add(sel_SyncSpec);
			selectBOs.add(sel_SyncValue);

			StringList selectRels = new StringList(0);

			argContext.start(false);
	
			itr = q.getIterator(argContext,
					selectBOs,
					(short) 20,
					selectRels,
					false);
	
			// run through the result object list
			while (itr.hasNext() && (!limited || limit>0))
			{  
				// Decremented before the path is read; for example, limit 2 allows two passes
				// (2→1, 1→0) and the third loop test fails.
				--limit;
				PathWithSelect pwsNext = itr.next();
				Vector          vSelectedInfos = pwsNext.getSelectValues();

				// Indexes follow the order in which selectBOs was filled, not the order of the
				// sel_ constants: OutOfScopes is added after the relevancies and sits at 13, and
				// SyncDomain sits at 14. Reordering the add calls requires changing these indexes.
				String owner          = (String) vSelectedInfos.elementAt(0);
				String roleSemantics  = (String) vSelectedInfos.elementAt(1);
				String semantics      = (String) vSelectedInfos.elementAt(2);
				String appIndex       = (String) vSelectedInfos.elementAt(3);
				String role           = (String) vSelectedInfos.elementAt(4);
				String IDRel          = (String) vSelectedInfos.elementAt(5);
				String privateData    = (String) vSelectedInfos.elementAt(6);
				String targetPIDs     = (String) vSelectedInfos.elementAt(7);
				String targetLIDs     = (String) vSelectedInfos.elementAt(8);
				String targetMIDs     = (String) vSelectedInfos.elementAt(9);
				String targetTypes    = (String) vSelectedInfos.elementAt(10);
				String proxyStamps    = (String) vSelectedInfos.elementAt(11);
				String proxyStampRelevancies = (String) vSelectedInfos.elementAt(12);
				String outOfScopes    = (String) vSelectedInfos.elementAt(13);
				String syncDomain     = (String) vSelectedInfos.elementAt(14);
				String syncSpec       = (String) vSelectedInfos.elementAt(15);
				String syncValue      = (String) vSelectedInfos.elementAt(16);

				ps.print("owner:");
				ps.print(owner);
				ps.print(separator);

				ps.print("IDRel:");
				ps.print(IDRel);
				ps.print(separator);

				ps.print("Role:");
				ps.print(role);
				ps.print(separator);

				ps.print("Semantics:");
				ps.print(semantics);
				ps.print(separator);

				ps.print("RoleSemantics:");
				ps.print(roleSemantics);
				ps.print(separator);

				ps.print("Path:");
				printPath(ps,
						owner,
						IDRel,

						targetPIDs,
						targetLIDs,
						targetMIDs,

						targetTypes,
						proxyStamps,
						proxyStampRelevancies,
						outOfScopes);
				ps.print(separator);

				ps.print("PrivateData:");
				ps.print(privateData);
				ps.print(separator);

				ps.print("SRv2[D:");
				ps.print(syncDomain);
				ps.print(",S:");
				ps.print(syncSpec);
				ps.print(",V:");
				ps.print(syncValue);
				ps.print("]");
				ps.print(eol);

				ps.flush();
			}

			itr.close();
			argContext.commit();
			// The stream is closed here on success and in the catch on failure; finally only
			// closes the iterator.
			if(ps!=System.out) ps.close();
		}
		catch (Exception ex)
		{
			ps.print(ex.getMessage());
			ps.print("\n\n");
			ps.flush();
			if(ps!=System.out) ps.close();

			if(null!=itr) itr.close();
			argContext.abort();
			ex.printStackTrace();
		}finally
		{
			if(null!=itr) itr.close();
		}
	}

	/**
	 * Prints "[L:n." where n is the number of physical ids, then one
	 * "(type,pid,lid,mid,proxystamp,relevant,outofscope)" tuple per element, comma-separated, then
	 * "]". For example, two elements give "[L:2.(A,...),(B,...)]". OutOfScopes is split on "|",
	 * unlike the element lists.
	 */
	private static void printPath(PrintStream out,
			String owner,
			String IDRel,

			String physicalids,
			String logicalids,
			String majorids,

			String typeNames,
			String proxyStamps,
			String proxyStampRelevancies,
			String outOfScopes)
	{
		// The separator is the single character with code 7; it is not a regex metacharacter, so
		// Pattern.compile matches it literally.
		String separator = Character.toString ((char) Integer.parseInt("07", 16));
		Pattern delim = Pattern.compile(separator);
		String splitPIDs[] = delim.split(physicalids);
		String splitLIDs[] = delim.split(logicalids);
		String splitMIDs[] = delim.split(majorids);
		String splitTypeNames[] = delim.split(typeNames);

		String splitProxyStamps[] = delim.split(proxyStamps);
		String splitProxyStampRelevancies[] = delim.split(proxyStampRelevancies);
		String splitOutOfScopes[] = outOfScopes.split("\\|");

		// The physical id count drives the loop, and every other list is read at the same index i.
		int lenList = splitPIDs.length;

		out.print("[L:");
		out.print(lenList);
		out.print(".");

		int typeSlash = 0, i=0;
		try
		{
			for(i=0;i<lenList;i++)
			{
				out.print("(");

				// Only the part after the first "/" is printed: "ab/cd" prints "cd", and a name
				// with no "/" makes indexOf return -1, so the whole name is kept.
				typeSlash = splitTypeNames[i].indexOf("/");
				out.print(splitTypeNames[i].substring(typeSlash+1));
				out.print(",");
				out.print(splitPIDs[i]);

				out.print(",");
				out.print(splitLIDs[i]);

				out.print(",");
				out.print(splitMIDs[i]);

				out.print(",");
				out.print(splitProxyStamps[i]);

				out.print(",");
				out.print(splitProxyStampRelevancies[i]);

				out.print(",");
				out.print(splitOutOfScopes[i]);

				out.print(")");
				if(i<lenList-1)
					out.print(",");
			}
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
			// Reached when any list is shorter than the physical ids: the current tuple is left
			// cut off, this diagnostic with owner, IDRel, count and raw ids is written, and the
			// listing is still closed with "]".
			out.print("ArrayIndexOutOfBoundsException  for  Owner = "+owner);
			out.print(" IDRel = "+IDRel);
			out.print(" (Length = "+lenList);
			out.print(" (PIDs = "+physicalids);
			out.print(")\n\n");
			out.flush();
		}

		out.print("]");
	}
}
