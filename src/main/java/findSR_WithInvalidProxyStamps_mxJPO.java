/*
 * Scans every VPLMrel/VPMSemanticRelation connection in the default vault pattern and writes an
 * MQL repair script for each one whose pipe-separated V_ProxyStamps value holds an entry that is
 * neither 32 hex digits nor an integer. mxMain runs the query and writes the output,
 * invalidProxyStampFormat rebuilds the value entry by entry, and invalid tests a single entry.
 * Each hit produces a comment line describing the connection and its source object, then a "modify
 * connection" command carrying the rebuilt value. Commands are grouped into "start
 * transaction;"/"commit transaction;" blocks of at most BATCH_SIZE, and the counter batchSize is
 * shared between the loop and the finally block.
 */
import com.matrixone.plmql.DataMigrationUtils;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

public final class findSR_WithInvalidProxyStamps_mxJPO
{

	/**
	 * Index in argv of the optional output file path; with no arguments the script goes to
	 * standard output.
	 */
	private static int PARAM_OUTPUT_FILE = 0;
	private static final int BATCH_SIZE = 500;

	private static final String MX_ProxyStamps_ATTR = "VPLMatt/VPMSemanticRelation/V_ProxyStamps";
	private static final String MX_ProxyStamps_SEL = "attribute[" + MX_ProxyStamps_ATTR + "]";

	//Context &from
	private static final String from_id = "from.physicalid";
	private static final String from_type = "from.type";
	private static final String from_name = "from.name";

	/**
	 * An entry is accepted when it is exactly 32 hexadecimal digits in either case, or an
	 * optionally negative decimal integer; matches() requires the whole entry to fit.
	 */
	private static Pattern UUID_PATTERN = Pattern.compile("[A-Fa-f0-9]{32}");
	private static Pattern INT_PATTERN = Pattern.compile("-?[0-9]+");

	public static void mxMain(Context argContext,String[] argv) throws Exception
	{
		RelationshipQueryIterator	itr = null;
		PrintStream					ps  = System.out;
		int batchSize = 0;
		try
		{
			if(PARAM_OUTPUT_FILE<argv.length)
			{
				System.out.println("\nPrint to file " + argv[PARAM_OUTPUT_FILE]);
				ps = new PrintStream(new FileOutputStream(argv[PARAM_OUTPUT_FILE]));
			}

			RelationshipQuery relQuery = new RelationshipQuery();
			relQuery.setRelationshipType("VPLMrel/VPMSemanticRelation");
			relQuery.setVaultPattern(DataMigrationUtils.getDefaultVaultPattern(argContext));

			// Creation of the select list of SelectBusinessObject
			StringList selectRel = new StringList();
			selectRel.add("physicalid");
			selectRel.add("originated");
			selectRel.add(MX_ProxyStamps_SEL);

			selectRel.add(from_id);
			selectRel.add(from_type);
			selectRel.add(from_name);

			// transaction
			argContext.start(false);
			ps.print("start transaction;\n\n");
			ps.flush();

			itr = relQuery.getIterator(argContext,
									   selectRel,
									   (short) 50);


			while (itr.hasNext())
			{
				RelationshipWithSelect relSelect = itr.next();

				// get SR proxystamps
				String proxystamps =  relSelect.getSelectData(MX_ProxyStamps_SEL);

				// check  invalid proxy stamps format
				StringBuilder proxystamp_new = new StringBuilder(); 
				// proxystamp_new is filled by the check for every connection, but it is only used
				// when the check returns true.
				if (invalidProxyStampFormat(proxystamps, proxystamp_new))
				{
					++batchSize;
					// get id relation
					String id = relSelect.getSelectData("physicalid");
					String originated = relSelect.getSelectData("originated");

					String fromPhysicalID = relSelect.getSelectData(from_id);
					String fromType = relSelect.getSelectData(from_type);
					String fromName = relSelect.getSelectData(from_name);

					StringBuilder msg = new StringBuilder();
					msg.append("# SR with PID=");
					msg.append(id);
					msg.append(" originated=");
					msg.append(originated);

					msg.append(" from.type=");
					msg.append(fromType);
					msg.append(" from.name=");
					msg.append(fromName);
					msg.append(" from.physicalid=");
					msg.append(fromPhysicalID);				

					msg.append(" contains proxystamps with an invalid format="); 
					msg.append(proxystamps);
					msg.append("\n");
					msg.append("# Recommandation for reparation :\n");

					// generated recommandation for the SR reparation : modify connection ID MX_ProxyStamps_ATTR perfect_formatted_ProxyStamps ;
					msg.append("modify connection "); 
					msg.append(id);
					msg.append(" ");
					msg.append(MX_ProxyStamps_ATTR);
					msg.append(" \"");
					msg.append(proxystamp_new.toString());
					msg.append("\" ;\n\n");

					ps.print(msg.toString());
					ps.flush();

					// After the 500th command of a block the block is closed, and a new one is
					// opened only if more connections remain; otherwise batchSize -1 tells the
					// finally block that the last commit is already written.
					if (BATCH_SIZE == batchSize)
					{
						batchSize = 0;
						ps.print("commit transaction;\n");
						if (itr.hasNext())
						{
							ps.print("start transaction;\n\n");
						}
						else
						{
							batchSize = -1;
						}
					}
				}
			} // itr.hasNext()

			itr.close();
			argContext.commit();
		}
		catch (Exception ex)
		{
			ps.print(ex.getMessage());
			ps.print("\n\n");
			ps.flush();
			// -1 stops the finally block from writing a closing commit after a failure.
			batchSize = -1;

			if(null!=itr) itr.close();
			argContext.abort();
			ex.printStackTrace();
			throw ex;
		}finally
		{
			if (null != itr) itr.close();
			// Closes any open block, including one with no commands, so a run with no hits still
			// outputs a start/commit pair; for example, 1203 hits give blocks of 500, 500 and 203,
			// and the last block is closed here.
			if ((BATCH_SIZE > batchSize && 0 <= batchSize))
			{
				ps.print("commit transaction;\n");
				ps.flush();				
			}
			if(ps!=System.out) ps.close();
		}
	}

	/**
	 * Splits the value on "|", copies each valid entry, replaces each invalid one with 32 zeros,
	 * rejoins the entries with "|", and returns true if any entry was replaced. For example,
	 * "12|abc" becomes "12|" followed by 32 zeros, and the method returns true. An empty value
	 * splits into one empty entry, which counts as invalid.
	 */
	static boolean invalidProxyStampFormat(String proxystamps,
                                             StringBuilder new_proxystamps)
	{
		boolean res = false;
		String[] tabProxyStamps = proxystamps.split("\\|");

		for (int i = 0; i < tabProxyStamps.length; i++) 
		{
			String proxy = tabProxyStamps[i];
			// if the format is invalid set to 00000000000000000000000000000000
			if (invalid(proxy))
			{
				res = true;
				new_proxystamps.append("00000000000000000000000000000000"); 
			}
			else
				new_proxystamps.append(proxy);

			if(i != tabProxyStamps.length-1)
				new_proxystamps.append("|");
		}
		return res;
	}

	private static boolean invalid(final String s)
	{
		boolean res = false;
		if(!UUID_PATTERN.matcher(s).matches())
		{
			if(!INT_PATTERN.matcher(s).matches())
			{
				res = true;
			}
		}

		return res;
	}
}
